/*
 * Registers a new account from a phone number confirmed by SMS code, a nickname, a password typed
 * twice and an optional portrait. validateInput requires every field. register then posts the MD5
 * hex of the password with the other fields, attaches the picked photo, saves phone and country to
 * "rechargeSP", toasts the reply and closes. The portrait picker is guarded by a storage and
 * camera permission check, whose result comes back through onActivityResult and may re-run init.
 */
package com.syrinia.rechargeapplication.map;

import android.Manifest;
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

import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.syrinia.rechargeapplication.PermissionsActivity;
import com.syrinia.rechargeapplication.R;

import app.country.RechargeForm;
import app.helpers.AppUtils;
import app.helpers.PermissionChecker;

import java.util.HashMap;
import java.util.List;

/**
 * RegisterActivity
 */
public class RegisterActivity extends AppCompatActivity implements PhotoPicker.PickResultListener {

    /**
     * Controls
     */
    private ImageView backButton;
    private TextView sendCodeButton;
    private Button submitButton;
    private ImageView portraitView;
    private EditText nickNameInput;
    private EditText passwordInput;
    private EditText passwordAgainInput;

    private EditText validateCodeInput;
    private RechargeForm phoneView;
    private PhotoPicker pictureSelector;
    private PermissionChecker permissionHelper;

    /**
     * All of these must be granted before the photo picker opens; a missing one launches
     * PermissionsActivity with request code 0.
     */
    private static final String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,};


    /**
     * 注册用户
     */
    private void register() {

        // Indeterminate and not cancelable. It is stored in the shared AppUtils field like the
        // other requests.
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在注册中...", true, false);
        HashMap<String, String> parametersMap = new HashMap<String, String>();
        parametersMap.put("t", "register");
        // The spinner's country label is turned into the code sent with the phone number.
        parametersMap.put("countryCode", RechargeForm.queryCode(this, phoneView.countrySpinner.getSelectedItem().toString()));
        parametersMap.put("phone", phoneView.phoneInput.getText().toString());
        // Only the MD5 hex digest of the password is sent. The confirmation is compared locally
        // and never sent.
        parametersMap.put("password", AppUtils.md5HexOfString(passwordInput.getText().toString()));
        parametersMap.put("nickName", nickNameInput.getText().toString());
        parametersMap.put("validateCode", validateCodeInput.getText().toString());
        ServiceRequest request = new ServiceRequest(parametersMap);

        // The portrait is optional; only the first selected path is uploaded.
        if (pictureSelector.getSelectedMedia().size() != 0)
            request.addFile("portrait", pictureSelector.getPhotoPath(0));

        // 保存充值信息
        getSharedPreferences("rechargeSP", MODE_PRIVATE)
                .edit()
                .putString("phone", phoneView.phoneInput.getText().toString())
                .putString("country", phoneView.countrySpinner.getSelectedItem().toString())
                .commit();

        // Phone and country were committed to "rechargeSP" just before this call, so they stay
        // saved whatever the server replies.
        request.send(this, new ServiceCallback() {
            /**
             * response data
             * @param data
             */
            @Override
            public void onResponse(String data) {
                // The reply text is shown as is and the screen closes, whatever that text says.
                Toast.makeText(RegisterActivity.this, data, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }


    /**
     * Re-inflates the layout and rebuilds every listener and the picker. It runs from onCreate and
     * again after the permission screen, which clears anything already typed.
     */
    private void init() {
        setContentView(R.layout.activity_register);
        AppUtils.setTransparentStatusBar(this);


        // 充值
        phoneView = new RechargeForm(this, false, null, true, null);


        // 后退
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // portrait 头像
        portraitView = findViewById(R.id.portrait);
        // The check runs on every tap, so permissions revoked later are noticed before the picker
        // opens.
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 检查相关权限
                permissionHelper = new PermissionChecker(RegisterActivity.this);
                if (permissionHelper.anyMissing(requiredPermissions)) {
                    // 请求权限
                    PermissionsActivity.launchForResult(RegisterActivity.this, 0, requiredPermissions);
                } else {
                    // 拍照或从相册选择
                    pictureSelector.openPicker();
                }
            }
        });


        nickNameInput = findViewById(R.id.nickName);
        passwordInput = findViewById(R.id.password);
        passwordAgainInput = findViewById(R.id.passwordAgain);
        validateCodeInput = findViewById(R.id.validateCode);
        sendCodeButton = findViewById(R.id.get_validateCode);
        submitButton = findViewById(R.id.submit);


        new SmsCodeTask(RegisterActivity.this, sendCodeButton);
        // 发送请求获取验证码确认
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 输入手机号码格式是否正确
                if (phoneView.phoneLength != phoneView.phoneInput.length()) {
                    // Unlike ProfileActivity, a dialog is shown instead of a field error, and
                    // focus moves to the phone field.
                    AppUtils.showMessageDialog(RegisterActivity.this, "", "请输入" + phoneView.phoneLength + "位手机号码");
                    phoneView.phoneInput.requestFocus();
                    return;
                }

                AppUtils.progressDialog = ProgressDialog.show(RegisterActivity.this, "", "正在发送验证短信中...", true, false);
                SmsCodeTask smsTask = new SmsCodeTask(RegisterActivity.this, sendCodeButton);
                // The send time is saved and the countdown started before the request is made, so
                // the button counts down even if sending fails.
                smsTask.saveSendTime();
                smsTask.startCountdown();

                String params = AppUtils.buildQueryFromPairs("phone", phoneView.phoneInput.getText().toString());
                // For the label "中国", the query also carries internationalCallPrefix 86.
                if (phoneView.countrySpinner.getSelectedItem().toString().equals("中国")) {
                    params = AppUtils.buildQueryFromPairs("phone", phoneView.phoneInput.getText().toString(), "internationalCallPrefix", "86"); // 86 手机号码
                }
                String country = phoneView.countrySpinner.getSelectedItem().toString();
                String countryCode = RechargeForm.queryCode(RegisterActivity.this, country);
                // A recharge type of 1 uses requestValidateCode with the country code and phone.
                // Otherwise execute sends the query built above, which only this branch uses.
                if (RechargeForm.updateRechargeType(RegisterActivity.this, country) == 1) {
                    smsTask.requestValidateCode(countryCode, phoneView.phoneInput.getText().toString());
                } else {
                    // 验证码
                    smsTask.execute(countryCode, "validateCode", params);
                }

            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 表单验证
                if (!validateInput()) {
                    return;
                }
                // register runs only when every check passes.
                register();
            }
        });


        // Created last in init. The crop title is "头像" and the crop ratio is 1f.
        pictureSelector = new PhotoPicker(RegisterActivity.this, 1, 0);
        pictureSelector.cropTitle = "头像";
        pictureSelector.cropRatio = 1f;
    }


    /**
     * 表单验证
     */
    private boolean validateInput() {

        // The checks run in order: phone length, nickname, password length, password match, code.
        // The first failure sets the field and message, and one setError call marks it.
        TextView errorInput = null;
        String errorMsg = "";

        // 输入手机号码格式是否正确
        if (phoneView.phoneInput.length() != phoneView.phoneLength) {
            errorInput = phoneView.phoneInput;
            errorMsg = "手机号码长度是" + phoneView.phoneLength + "位";
        } else if (nickNameInput.getText().toString().equals("")) {
            errorInput = nickNameInput;
            errorMsg = "昵称不能为空";
        } else if (passwordInput.length() < 6) {
            errorInput = passwordInput;
            errorMsg = "密码至少6位";
        } else if (!passwordInput.getText().toString().equals(passwordAgainInput.getText().toString())) {
            errorInput = passwordAgainInput;
            // An exact string match; for example, "abc123" against "abc124" fails and the
            // confirmation field is marked.
            errorMsg = "再次确认的密码需要跟密码相同";
        } else if (validateCodeInput.length() < 6) {
            // 验证码
            errorInput = validateCodeInput;
            // Unlike the profile screen, the code is always required here, but only a length of at
            // least 6 is checked.
            errorMsg = "验证码是6位数字";
        } else {
            return true;
        }
        errorInput.setError(errorMsg);
        return false;
    }


    /**
     * 隐藏键盘, 监听页面空白点击隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN outside the focused text field, the tap is consumed when hideKeyboard
        // returns true, so it does not reach the views underneath.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (AppUtils.isTouchOutsideEditText(v, ev)
                    && AppUtils.hideKeyboard(RegisterActivity.this, v.getWindowToken())) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onMediaPicked(List<LocalMedia> result, int requestCode) {
        // The preview loads the item's original path rather than the compressed path used on the
        // profile screen.
        Glide.with(this)
                .load(result.get(0).getPath())
                .placeholder(R.drawable.loading_holder)
                .transform(new CircleCropTransformation())
                .into(portraitView);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the permission screen. A resultCode of 1 closes registration; anything
        // else re-runs init, so the picker can be used.
        if (requestCode == 0) {
            // Return from permission dialog
            if (resultCode == 1) {
                finish();// 关闭
            } else {
                // 初始化
                init();
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup is in init so onActivityResult can repeat it.
        init();
    }


}
