/*
 * Phone-and-password login screen with WeChat and forgot-password branches. onCreate wires the
 * views and click listeners. The login button runs validateInput before login, and the forget link
 * checks only the phone length before fetchUser. Each of these builds a parameter map, sends it
 * through ServiceRequest and shows a progress dialog stored in AppUtils.progressDialog. A
 * successful login stores the server reply under the "user" preference and closes the screen,
 * while fetchUser opens ForgetActivity with the returned user fields. The WeChat button sends an
 * authorization request and finishes; a launch carrying a "wechatLoginResp" extra of "0" exchanges
 * its "code" through loginWithWechat.
 */
package com.syrinia.rechargeapplication.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.country.RechargeForm;
import app.helpers.AppUtils;
import com.bumptech.glide.Glide;
import com.syrinia.rechargeapplication.PrivacyPolicyDialog;
import com.syrinia.rechargeapplication.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {
    private ImageView backBtn;
    private TextView privacyPolicy;
    /**
     * Country spinner plus phone input; its phoneInput, phoneLength and countrySpinner are read by
     * validation and by all three requests.
     */
    private RechargeForm accountForm;
    private EditText password;
    private Button login;
    private TextView register;
    private TextView forget;
    private ImageView wechat;
    /**
     * Created only inside the WeChat click handler, so it stays null until that button is pressed.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AppUtils.setTransparentStatusBar(this);

        // 返回按钮
        backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 隐私政策对话框
        privacyPolicy = findViewById(R.id.privacy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog();
                privacyPolicyDialog.show(getSupportFragmentManager(), "privacyDialog");
            }
        });

        // 国家下拉
        accountForm = new RechargeForm(this, false, null, true,null);

        // 密码
        password = findViewById(R.id.password);

        // 登录按钮
        login = findViewById(R.id.login);

        // 注册按钮
        register = findViewById(R.id.register);

        // 忘记密码
        forget = findViewById(R.id.forget);

        wechat = findViewById(R.id.wechat);
        Glide.with(this)
                .load(R.drawable.wechat)
                .transform(new RoundedCornersTransform())
                .into(wechat);
        // 微信按钮点击事件
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The snsapi_userinfo scope asks WeChat for an authorization that covers the
                // user's profile, not only their identity.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID",false);
                wxApi.sendReq(req);
                // The screen closes right after the request is sent; onCreate only handles a
                // WeChat outcome through the wechatLoginResp extra of a new launch.
                finish();
            }
        });

        // 注册点击事件
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        // 忘记密码点击事件
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgot password needs only the phone number, so the password check is skipped;
                // with a phoneLength of 11, a 10-digit entry shows the error and sends nothing.
                if (accountForm.phoneInput.length()!= accountForm.phoneLength) {
                    accountForm.phoneInput.setError("手机号码长度是" + accountForm.phoneLength + "位");
                } else {
                    fetchUser();
                }
            }
        });

        // 点击登录按钮验证输入然后提交给服务器验证
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validateInput()) {
                    return;
                }
                login();
            }
        });

        // A null extra means a normal open; "0" counts as success, and any other value shows the
        // failure dialog.
        Intent intent = getIntent();
        String resp = intent.getStringExtra("wechatLoginResp");
        if (resp != null) {
            if (resp.equals("0")) {
                loginWithWechat(intent.getStringExtra("code"));
            } else {
                AppUtils.showMessageDialog(this, "", "微信登录失败");
            }
        }
    }

    private void fetchUser() {
        // The indeterminate dialog cannot be cancelled by the user and is kept in
        // AppUtils.progressDialog.
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在获取用户信息中...", true ,false);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("t", "getUser");
        // The spinner shows a country name, which RechargeForm.queryCode turns into the code the
        // server expects.
        data.put("countryCode", RechargeForm.queryCode(this, accountForm.countrySpinner.getSelectedItem().toString()));
        data.put("phone", accountForm.phoneInput.getText().toString());

        ServiceRequest req = new ServiceRequest(data);
        req.send(this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                // 保存电话号到缓存
                SharedPreferences sp = getSharedPreferences("rechargeSP", MODE_PRIVATE);
                // Phone and country are cached only once a reply arrives, unlike login, which
                // caches before sending; commit writes synchronously.
                sp.edit()
                        .putString("phone", accountForm.phoneInput.getText().toString())
                        .putString("country", accountForm.countrySpinner.getSelectedItem().toString())
                        .commit();

                Intent intent = new Intent(LoginActivity.this, ForgetActivity.class);
                // The reply is parsed as a query string, so a key that is absent from it becomes a
                // null extra.
                HashMap<String,String> map = AppUtils.parseQueryToMap(result);
                intent.putExtra("userId", map.get("userId"));
                intent.putExtra("phone", map.get("phone"));
                intent.putExtra("countryCode", map.get("countryCode"));
                // The country name comes from the spinner, not from the reply, because the reply
                // only carries the code.
                intent.putExtra("countryName", accountForm.countrySpinner.getSelectedItem().toString());
                LoginActivity.this.startActivity(intent);
            }
        });
    }

    private void login() {
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在登录中...", true ,false);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("t", "login");
        data.put("countryCode", RechargeForm.queryCode(this, accountForm.countrySpinner.getSelectedItem().toString()));
        data.put("phone", accountForm.phoneInput.getText().toString());
        // Only the MD5 hex digest of the typed password is sent.
        data.put("password", AppUtils.md5HexOfString(password.getText().toString()));

        ServiceRequest req = new ServiceRequest(data);
        // 保存电话号到缓存
        SharedPreferences sp = getSharedPreferences("rechargeSP", MODE_PRIVATE);
        // Cached before the request goes out, so the phone and country are saved even when the
        // login is rejected.
        sp.edit()
                .putString("phone", accountForm.phoneInput.getText().toString())
                .putString("country", accountForm.countrySpinner.getSelectedItem().toString())
                .commit();
        req.send(this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                // The raw reply string is stored as the "user" preference, then the screen closes
                // and returns to the previous one.
                AppUtils.putPreference(LoginActivity.this, "user", result);
                finish();
            }
        });
    }

    // 验证输入，有错误时设置错误提示并返回false
    private boolean validateInput() {
        // The else-if stops at the first failure, so only one field shows an error at a time; a
        // 5-character password passes only once the phone length is right.
        if (accountForm.phoneInput.length() != accountForm.phoneLength) {
            accountForm.phoneInput.setError("手机号码长度是" + accountForm.phoneLength + "位");
            return false;
        } else if (password.length() < 6) {
            password.setError("密码至少6位");
            return false;
        }
        return true;
    }

    private void loginWithWechat(String code) {
        // Sends only the WeChat code with t=wechatLogin and handles success the same way as login.
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在登录中...", true ,false);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("t", "wechatLogin");
        data.put("code", code);

        ServiceRequest req = new ServiceRequest(data);

        req.send(this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                AppUtils.putPreference(LoginActivity.this, "user", result);
                finish();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard is hidden only on ACTION_DOWN outside the focused EditText, and the event
        // still goes to super so taps keep working.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (AppUtils.isTouchOutsideEditText(v, ev)) {
                AppUtils.hideKeyboard(this, v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
