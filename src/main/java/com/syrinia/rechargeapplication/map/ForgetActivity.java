/*
 * Resets a user's password: it shows the country and phone passed in the intent, asks for an SMS
 * validation code on demand, checks the new password and code locally, then sends an
 * updatePassword request and closes when it gets a reply. The intent extras are read once in
 * onCreate and reused by both button handlers through static helpers.
 */
package com.syrinia.rechargeapplication.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.country.RechargeForm;
import app.helpers.AppUtils;
import com.syrinia.rechargeapplication.R;

import java.util.HashMap;
import java.util.regex.Pattern;

public class ForgetActivity extends AppCompatActivity{
    private ImageView backButton;
    private TextView userInfoView;
    private EditText passwordInput;
    private EditText passwordAgainInput;
    private EditText validateCodeInput;
    private TextView getCodeButton;
    private Button submitButton;
    private String countryName;
    private String phone;
    private String userId;
    /**
     * Filled from the intent extras of the same names in onCreate; not validated, so a missing
     * extra stays null.
     */
    private String countryCode;

    static String getCountryCode(ForgetActivity activity){
        return activity.countryCode;
    }

    static String getCountryName(ForgetActivity activity){
        return activity.countryName;
    }

    static TextView getCodeButton(ForgetActivity activity){
        return activity.getCodeButton;
    }

    static String getPhone(ForgetActivity activity){
        return activity.phone;
    }

    static void submitPasswordUpdate(ForgetActivity activity){
        activity.updatePassword();
    }

    static boolean isInputValid(ForgetActivity activity){
        return activity.validateInputs();
    }

    /**
     * The password is sent as the MD5 hex of the typed text. Whatever text the server returns is
     * shown as a toast, and the screen closes regardless of its content.
     */
    private void updatePassword() {
        AppUtils.progressDialog = ProgressDialog.show(ForgetActivity.this, "", "正在修改密码中...", true, false);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("t", "updatePassword");
        map.put("userId", userId);
        map.put("phone", phone);
        map.put("countryCode", countryCode);
        map.put("password", AppUtils.md5HexOfString(passwordInput.getText().toString()));
        map.put("validateCode", validateCodeInput.getText().toString());
        final ServiceRequest request = new ServiceRequest(map);
        getSharedPreferences("rechargeSP", MODE_PRIVATE);
        request.send(ForgetActivity.this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                Toast.makeText(ForgetActivity.this, result, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Checks run in order, and only the first failure gets an error mark; e.g. "12345" fails the
     * length rule before any mismatch is checked. The code must be exactly six ASCII digits.
     */
    private boolean validateInputs(){
        TextView errorPosition;
        String errorMessage;
        if (passwordInput.length() < 6) {
            errorPosition = passwordInput;
            errorMessage = "密码至少6位";
        } else if (!passwordInput.getText().toString().equals(passwordAgainInput.getText().toString())) {
            errorPosition = passwordAgainInput;
            errorMessage = "再次确认的密码需要跟密码相同";
        } else if (!Pattern.matches("^[0-9]{6}$", validateCodeInput.getText().toString())) {
            errorPosition = validateCodeInput;
            errorMessage = "验证码是6位数字";
        } else {
            return true;
        }
        errorPosition.setError(errorMessage);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        AppUtils.setTransparentStatusBar(this);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        userInfoView = findViewById(R.id.user);
        passwordInput = findViewById(R.id.password);
        passwordAgainInput = findViewById(R.id.passwordAgain);
        validateCodeInput = findViewById(R.id.validateCode);
        getCodeButton = findViewById(R.id.get_validateCode);
        submitButton = findViewById(R.id.submit);
        Intent intent = getIntent();
        countryName = intent.getStringExtra("countryName");
        phone = intent.getStringExtra("phone");
        userId = intent.getStringExtra("userId");
        countryCode = intent.getStringExtra("countryCode");
        // A missing extra is shown as the text "null".
        userInfoView.setText(countryName + " " + phone);
        new SmsCodeTask(ForgetActivity.this, getCodeButton);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By default the query holds only the phone. For the country name 中国 it also
                // carries internationalCallPrefix=86.
                String callUrl = AppUtils.buildQueryFromPairs("phone", getPhone(ForgetActivity.this));
                if(getCountryName(ForgetActivity.this).equals("中国")){
                    callUrl=AppUtils.buildQueryFromPairs("phone", getPhone(ForgetActivity.this),"internationalCallPrefix","86");
                }
                // Each tap makes a new task. It records the send time and starts the countdown
                // before the request goes out, so the button counts down whichever branch runs.
                SmsCodeTask smsCodeTask = new SmsCodeTask(ForgetActivity.this, getCodeButton(ForgetActivity.this));
                smsCodeTask.saveSendTime();
                smsCodeTask.startCountdown();
                // When updateRechargeType returns 1 for the country, the code is requested through
                // requestValidateCode; otherwise the task is executed with the country code,
                // "validateCode" and the prepared query.
                if (RechargeForm.updateRechargeType(ForgetActivity.this, getCountryName(ForgetActivity.this)) == 1) {
                    smsCodeTask.requestValidateCode(ForgetActivity.getCountryCode(ForgetActivity.this), getPhone(ForgetActivity.this));
                } else {
                    smsCodeTask.execute(new String[]{getCountryCode(ForgetActivity.this), "validateCode", callUrl});
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until all three local checks pass.
                if (!isInputValid(ForgetActivity.this)) return;
                submitPasswordUpdate(ForgetActivity.this);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // When a touch-down lands outside an EditText and hiding the keyboard succeeds, the
            // event is consumed. That tap only dismisses the keyboard and does not reach the view
            // under it.
            if (AppUtils.isTouchOutsideEditText(v, event)) {
                if (AppUtils.hideKeyboard(this, v.getWindowToken()))
                    return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
