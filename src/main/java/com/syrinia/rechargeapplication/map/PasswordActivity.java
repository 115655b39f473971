/*
 * Lets a logged-in user change their password. The three fields are checked locally first. The old
 * and new passwords are then sent as MD5 hex digests, along with the user id read from the stored
 * "user" preference. The server's reply is toasted and the screen closes. A tap outside the
 * focused text field hides the keyboard.
 */
package com.syrinia.rechargeapplication.map;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppUtils;

import com.syrinia.rechargeapplication.R;

import java.util.HashMap;

/**
 * Password change screen
 */
public class PasswordActivity extends AppCompatActivity {

    /**
     * Controls
     */
    private ImageView backButton;
    private EditText passwordInput;
    private EditText newPasswordInput;
    private EditText passwordAgainInput;
    private Button submitButton;


    /**
     * 修改密码
     */
    private void updatePassword() {

        // The dialog goes into the shared AppUtils.progressDialog field rather than a local, so
        // other code can reach it. The last two arguments make it indeterminate and not cancelable
        // by the user.
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在修改中...", true, false);
        HashMap<String, String> parametersMap = new HashMap<String, String>();
        parametersMap.put("t", "updatePassword");
        // The "user" preference holds the logged-in user as a query string, which is parsed into a
        // map here. ProfileActivity overwrites it with the server reply after a profile update.
        HashMap<String, String> userMap = AppUtils.parseQueryToMap(AppUtils.getPreference(this, "user"));
        parametersMap.put("userId", userMap.get("userId"));
        // Only digests leave the device. The confirmation field is never sent; it is compared
        // locally in validateInput.
        parametersMap.put("password", AppUtils.md5HexOfString(passwordInput.getText().toString()));
        parametersMap.put("newPassword", AppUtils.md5HexOfString(newPasswordInput.getText().toString()));
        ServiceRequest request = new ServiceRequest(parametersMap);
        request.send(this, new ServiceCallback() {
            /**
             * response data
             * @param data
             */
            @Override
            public void onResponse(String data) {
                // Whatever text the server returns is shown as is, and the screen closes whatever
                // that text says.
                Toast.makeText(PasswordActivity.this, data, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }


    /**
     * 表单验证
     */
    private boolean validateInput() {

        // 密码长度
        if (passwordInput.length() < 6) {
            passwordInput.setError("密码至少6位");
            return false;
        }

        // The checks run in order and stop at the first failure, so at most one field shows an
        // error marker at a time.
        if (newPasswordInput.length() < 6) {
            newPasswordInput.setError("密码至少6位");
            return false;
        }

        // This is an exact string comparison with the new password. For example, "abc123" against
        // "abc124" fails, and the error goes on the confirmation field.
        if (!newPasswordInput.getText().toString().equals(passwordAgainInput.getText().toString())) {
            passwordAgainInput.setError("再次输入的密码需要跟密码相同");
            return false;
        }
        return true;
    }


    /**
     * 隐藏键盘, 监听页面空白点击隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected. The event is consumed, and never reaches the views
        // underneath, only when the touch is outside the focused text field and hideKeyboard
        // returns true.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (AppUtils.isTouchOutsideEditText(v, ev)
                    && AppUtils.hideKeyboard(PasswordActivity.this, v.getWindowToken())) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        AppUtils.setTransparentStatusBar(this);


        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        passwordInput = findViewById(R.id.password);
        newPasswordInput = findViewById(R.id.newPassword);
        passwordAgainInput = findViewById(R.id.passwordAgain);


        // submit button
        submitButton = findViewById(R.id.submit);
        // updatePassword runs only after validation passes, so no request is sent for a failing
        // form.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 表单验证
                if (!validateInput()) return;
                updatePassword();
            }
        });


    }
}
