/*
 * Edits the logged-in user's profile, loaded from the "user" preference. The user can change the
 * nickname, the phone number (a changed number needs an SMS code), and the portrait, which is
 * picked after a storage and camera permission check. The screen also offers logout, account
 * deletion, and, for userType "1", a link to PasswordActivity. init builds the whole screen;
 * onCreate calls it, and it runs again when the permission screen returns. On submit,
 * validateInput gates updateProfile, which posts the fields, attaches the portrait, saves phone
 * and country to "rechargeSP", and stores the server reply as the new "user" preference.
 */
package com.syrinia.rechargeapplication.map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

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
 * Profile activity
 */
public class ProfileActivity extends AppCompatActivity implements PhotoPicker.PickResultListener {

    /**
     * Controls
     */
    private ImageView backButton;
    private TextView deleteUserButton;
    private TextView sendCodeButton;
    private Button submitButton;
    private ImageView portraitView;
    private TextView updatePasswordView;

    private ImageView logoutButton;
    private EditText nickNameInput;
    private EditText validateCodeInput;
    /**
     * 修改号码
     */
    private RechargeForm phoneView;

    /**
     * Parsed from the "user" preference in init. deleteUser and updateProfile read the user id
     * from it, and the phone watcher compares typed text with its stored phone.
     */
    private HashMap<String, String> userInfo;
    /**
     * Created at the end of init. It is only used later from user actions: the portrait click,
     * onMediaPicked's preview source, and the upload in updateProfile.
     */
    private PhotoPicker pictureSelector;
    /**
     * Its visibility doubles as a "phone was changed" flag. updateProfile and validateInput both
     * read it to decide whether phone and code matter.
     */
    private ConstraintLayout validateCodeLayout;
    private PermissionChecker permissionHelper;
    /**
     * All of these must be granted before the photo picker opens. If any one is missing,
     * PermissionsActivity is launched instead.
     */
    private static final String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,};


    /**
     * 注销账户
     */
    private void deleteUser() {
        // Indeterminate and not cancelable. It is kept in the shared AppUtils field like the other
        // requests on these screens.
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在注销中...", true, false);
        HashMap<String, String> parametersMap = new HashMap<String, String>();
        parametersMap.put("t", "delUser");
        parametersMap.put("userId", userInfo.get("userId"));
        ServiceRequest request = new ServiceRequest(parametersMap);
        request.send(this, new ServiceCallback() {
            /**
             * response data
             * @param data
             */
            @Override
            public void onResponse(String data) {
                // On any response the stored user is cleared to "", the same as logout, and a
                // fixed success toast is shown without looking at data.
                AppUtils.putPreference(ProfileActivity.this, "user", "");
                Toast.makeText(ProfileActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }


    /**
     * 更新个人信息
     */
    private void updateProfile() {

        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在修改中...", true, false);
        HashMap<String, String> parametersMap = new HashMap<String, String>();
        parametersMap.put("t", "profile");
        parametersMap.put("userId", userInfo.get("userId"));
        parametersMap.put("nickName", nickNameInput.getText().toString());
        // Phone, country code and validation code are sent only while the code row is visible.
        // That happens when the typed phone is non-empty and differs from the stored one, so an
        // unchanged number is never re-sent.
        if (validateCodeLayout.getVisibility() == View.VISIBLE) {
            // The spinner holds a country label, which RechargeForm.queryCode turns into the code
            // the service receives.
            parametersMap.put("countryCode", RechargeForm.queryCode(this, phoneView.countrySpinner.getSelectedItem().toString()));
            parametersMap.put("phone", phoneView.phoneInput.getText().toString());
            parametersMap.put("validateCode", validateCodeInput.getText().toString());
        }
        ServiceRequest request = new ServiceRequest(parametersMap);

        // The portrait is attached only when the picker has a selection, and only the first path
        // is uploaded.
        if (pictureSelector.getSelectedMedia().size() != 0) {
            request.addFile("portrait", pictureSelector.getPhotoPath(0));
        }

        // 保存充值信息
        getSharedPreferences("rechargeSP", MODE_PRIVATE)
                .edit()
                .putString("phone", phoneView.phoneInput.getText().toString())
                .putString("country", phoneView.countrySpinner.getSelectedItem().toString())
                .commit();

        // Phone and country are committed synchronously to "rechargeSP" before the request goes
        // out, so they stay saved whatever the server answers.
        request.send(this, new ServiceCallback() {
            /**
             * response data
             * @param data
             */
            @Override
            public void onResponse(String data) {
                // The reply body becomes the new "user" record. init and PasswordActivity later
                // parse it with parseQueryToMap.
                AppUtils.putPreference(ProfileActivity.this, "user", data);
                Toast.makeText(ProfileActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }


    /**
     * Re-inflates the layout and recreates every listener and the picker. When it runs again after
     * the permission screen, fields are reset, and the nickname is refilled from userInfo.
     */
    private void init() {
        setContentView(R.layout.activity_profile);
        AppUtils.setTransparentStatusBar(this);
        // Everything below reads this map, so it must be parsed before any view is wired.
        userInfo = AppUtils.parseQueryToMap(AppUtils.getPreference(this, "user"));


        // 后退
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // 退出
        logoutButton = findViewById(R.id.exit);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out just clears the stored user record and closes the screen; no request
                // is sent.
                AppUtils.putPreference(ProfileActivity.this, "user", "");
                finish();
            }
        });


        // layout 验证码
        validateCodeLayout = findViewById(R.id.layout_validateCode);


        // 修改密码
        updatePasswordView = findViewById(R.id.updatePassword);
        updatePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, PasswordActivity.class));
            }
        });


        // userType 不是 "1" 时不显示密码修改
        if (!userInfo.get("userType").equals("1")) updatePasswordView.setVisibility(View.GONE);


        // 注销
        deleteUserButton = findViewById(R.id.delUser);
        // Deletion needs a confirmation. The negative button has no listener and only dismisses
        // the dialog; deleteUser runs only from the positive button.
        deleteUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                builder.setMessage("注销后将无法找回之前账户信息以及发布的相关信息！");
                builder.setTitle("警告").setNegativeButton("取消", null);
                builder.setPositiveButton("继续注销", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // 注销
                        deleteUser();
                    }
                });
                builder.show();
            }
        });


        // 充值
        if (userInfo.get("countryCode") != null) {
            // The stored "phone" preference is kept only when the user's country matches the
            // stored "country" preference. With a match it becomes the user's phone, or "" when
            // that is null; without a match it is cleared. The country is then stored. Both writes
            // happen before the RechargeForm is built below.
            String country = RechargeForm.queryCountryByCode(this, userInfo.get("countryCode"));
            AppUtils.putPreference(this, "phone", (country.equals(AppUtils.getPreference(this, "country"))) ? userInfo.get("phone") == null ? "" : userInfo.get("phone") : "");
            AppUtils.putPreference(this, "country", country);
        }

        phoneView = new RechargeForm(this, false, null, true, null);
        phoneView.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 显示验证码
                int visibility = editable.toString().equals("") || ((userInfo.get("phone") != null) && userInfo.get("phone").equals(editable.toString())) ? View.GONE : View.VISIBLE;
                // The code row and send button are shown only for a non-empty number that differs
                // from the stored one. For example, with stored "0912345678", typing it unchanged
                // gives GONE, changing one digit gives VISIBLE, and clearing the field gives GONE.
                validateCodeLayout.setVisibility(visibility);
                // 显示发送验证码
                sendCodeButton.setVisibility(visibility);
            }
        });

        // portrait 头像
        portraitView = findViewById(R.id.portrait);
        // The server-side portrait path is turned into a URL and shown circle-cropped, with a
        // placeholder while it loads.
        Glide.with(this)
                .load(ServiceRequest.buildImageUrl(userInfo.get("portrait")))
                .placeholder(R.drawable.loading_holder)
                .transform(new CircleCropTransformation())
                .into(portraitView);

        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查相关权限
                permissionHelper = new PermissionChecker(ProfileActivity.this);
                // Request code 0 routes the permission result back into onActivityResult below.
                if (permissionHelper.anyMissing(requiredPermissions)) {
                    // 请求权限
                    PermissionsActivity.launchForResult(ProfileActivity.this, 0, requiredPermissions);
                } else {
                    // 拍照或从相册选择
                    pictureSelector.openPicker();
                }
            }
        });

        // 昵称
        nickNameInput = findViewById(R.id.nickName);
        nickNameInput.setText(userInfo.get("nickName"));

        // 验证码
        validateCodeInput = findViewById(R.id.validateCode);
        sendCodeButton = findViewById(R.id.get_validateCode);

        // submit button
        submitButton = findViewById(R.id.submit);


        new SmsCodeTask(ProfileActivity.this, sendCodeButton);
        // 发送请求获取验证码确认
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // 输入手机号码格式是否正确
                if (phoneView.phoneInput.length() != phoneView.phoneLength) {
                    // The message includes the required length; for example, a phoneLength of 10
                    // gives "请输入10位手机号码". No dialog is shown and no request is sent.
                    phoneView.phoneInput.setError("请输入" + phoneView.phoneLength + "位手机号码");
                    return;
                }

                AppUtils.progressDialog = ProgressDialog.show(ProfileActivity.this, "", "正在发送验证短信中...", true, false);
                SmsCodeTask smsTask = new SmsCodeTask(ProfileActivity.this, sendCodeButton);
                // The send time is saved and the countdown started before the request is made, so
                // the button enters its countdown even if the request then fails.
                smsTask.saveSendTime();
                smsTask.startCountdown();

                String params = AppUtils.buildQueryFromPairs("phone", phoneView.phoneInput.getText().toString());
                String country = phoneView.countrySpinner.getSelectedItem().toString();
                // For the label "中国", the query gets internationalCallPrefix 86 in addition to the
                // phone.
                if (country.equals("中国")) {
                    params = AppUtils.buildQueryFromPairs("phone", phoneView.phoneInput.getText().toString(), "internationalCallPrefix", "86"); // 86 手机号码
                }
                String countryCode = RechargeForm.queryCode(ProfileActivity.this, country);
                // When updateRechargeType returns 1, the code is requested with
                // requestValidateCode using the country code and phone. Any other value uses
                // execute with the query built above, which is only used in that branch.
                if (RechargeForm.updateRechargeType(ProfileActivity.this, country) == 1) {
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
                if (!validateInput()) return;
                // The profile is sent only when validateInput passes.
                updateProfile();
            }
        });


        // This is built last in init. The crop title is the label "头像" and the crop ratio is set
        // to 1f.
        pictureSelector = new PhotoPicker(ProfileActivity.this, 1, 0);
        pictureSelector.cropTitle = "头像";
        pictureSelector.cropRatio = 1f;
    }


    /**
     * 表单验证
     */
    private boolean validateInput() {

        // The checks run in order: phone length, then nickname, then code. The first failure picks
        // the field and message, and a single setError at the end marks it.
        TextView errorInput = null;
        String errorMsg = "";

        // 输入手机号码格式是否正确
        if (phoneView.phoneInput.length() != phoneView.phoneLength) {
            errorInput = phoneView.phoneInput;
            errorMsg = "手机号码长度是" + phoneView.phoneLength + "位";
        } else if (nickNameInput.getText().toString().equals("")) {
            errorInput = nickNameInput;
            errorMsg = "昵称不能为空";
        } else if (validateCodeLayout.getVisibility() == View.VISIBLE && validateCodeInput.length() < 6) {
            // 验证码
            errorInput = validateCodeInput;
            // The code is checked only while its row is visible, and only for a length of at least
            // 6. An unchanged phone therefore skips the code entirely.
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
        // Unlike PasswordActivity, the return value of hideKeyboard is ignored here, so the touch
        // always continues to normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (AppUtils.isTouchOutsideEditText(v, ev)) {
                AppUtils.hideKeyboard(this, v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onMediaPicked(List<LocalMedia> result, int requestCode) {
        // The compressed path of the first picked item is shown as a circular preview. The upload
        // reads its path from pictureSelector separately.
        Glide.with(this)
                .load(result.get(0).getCompressPath())
                .placeholder(R.drawable.loading_holder)
                .transform(new CircleCropTransformation())
                .into(portraitView);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the permission screen. A resultCode of 1 closes this screen; any other
        // result runs init again, rebuilding the UI so the picker can be opened.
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
        // All setup lives in init so onActivityResult can repeat it.
        init();
    }


}
