/*
 * Runs the account screens end to end against the stub service and country servers: registration
 * with an SMS code, login, password reset and change, profile and phone edits, logout, account
 * deletion and WeChat login. Accounts are created or read through AccountActions, whose maps are
 * the stub's own rows, so server-side changes can be checked on the map a test already holds. A
 * login is simulated by writing AccountActions.info into the "user" preference. Every test starts
 * from MapTestSupport.reset, and waitFor polls for results that arrive from background threads.
 */
package com.syrinia.rechargeapplication.map;

import static com.syrinia.rechargeapplication.map.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import app.helpers.AppUtils;
import stubs.AccountActions;
import stubs.ServiceServer;

/** The account jobs through the real screens against the replacement service and country servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

    /**
     * After setup the main looper is idled so that work posted during create and resume has run
     * before the test types into the screen.
     */
    static <T extends Activity> T start(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String newPhone() {
        // The result is "81" followed by seven digits from 1000000 to 9999999, so a nextInt of
        // 234567 gives 811234567. A fresh number keeps tests apart in the stub's per-phone state.
        return "81" + (1000000 + new Random().nextInt(9000000));
    }

    static Map<String, String> newUser(String phone, String password) {
        // The stub stores the password as the MD5 hex of the plain text, the same form the screens
        // send. The returned map is the stored row, which changePassword and editProfileAndPhone
        // read back after their edits.
        return AccountActions.newUser("630", phone, AppUtils.md5HexOfString(password), "Lee", "portrait.png", "1", null);
    }

    /** Asks for a code on the screen's button and returns the code the server "sent". */
    static String requestCode(Activity a, String phone) throws InterruptedException {
        // Dropping any old code first means the containsKey wait below can only succeed once a new
        // code has arrived.
        AccountActions.smsCodes.remove("630" + phone);
        TextView send = a.findViewById(R.id.get_validateCode);
        send.performClick();
        // The button is disabled at the moment of the click, before the server answers.
        assertFalse(send.isEnabled());
        waitFor(() -> send.getText().toString().endsWith("秒后才能重新获取"));
        // Both the stored code and the closed progress dialog are needed, because the dialog shows
        // whether the screen has finished handling the reply.
        waitFor(() -> AccountActions.smsCodes.containsKey("630" + phone) && !AppUtils.progressDialog.isShowing());
        return AccountActions.smsCodes.get("630" + phone);
    }

    @Before
    public void setUp() throws Exception {
        reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        String phone = newPhone();
        RegisterActivity a = start(RegisterActivity.class, null);
        type(a, R.id.phone, phone);
        String code = requestCode(a, phone);
        // 1.5 s later the button is still locked, so the resend countdown outlasts that time.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.findViewById(R.id.get_validateCode).isEnabled());
        type(a, R.id.nickName, "Wang");
        type(a, R.id.password, "123");
        type(a, R.id.passwordAgain, "123");
        type(a, R.id.validateCode, code);
        a.findViewById(R.id.submit).performClick();
        // A three-character password fails the local check of at least six characters, and the
        // error is set on the field before any request is made.
        assertEquals("密码至少6位", ((EditText) a.findViewById(R.id.password)).getError().toString());
        type(a, R.id.password, "secret1");
        type(a, R.id.passwordAgain, "secret1");
        // The wrong code is chosen so it can't equal the real one: a real 000000 gets 111111, and
        // any other code gets 000000.
        type(a, R.id.validateCode, code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.submit).performClick();
        waitFor(() -> "验证码错误".equals(dialogMessage()));
        // The server's code rejection must leave no account behind.
        assertNull(AccountActions.user("630", phone));
        type(a, R.id.validateCode, code);
        a.findViewById(R.id.submit).performClick();
        waitFor(a::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> user = AccountActions.user("630", phone);
        assertEquals("Wang", user.get("nickName"));
        assertEquals(AppUtils.md5HexOfString("secret1"), user.get("password"));
        // the resend lock still holds when a screen with the button opens again
        RegisterActivity again = start(RegisterActivity.class, null);
        // The resend lock outlives the screen, so a new RegisterActivity opens with the button
        // already disabled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.findViewById(R.id.get_validateCode).isEnabled());
    }

    @Test
    public void loginWithPhoneAndPassword() throws Exception {
        String phone = newPhone();
        Map<String, String> user = newUser(phone, "secret1");
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.phone, phone);
        type(a, R.id.password, "wrong12");
        a.findViewById(R.id.login).performClick();
        waitFor(() -> "密码错误".equals(dialogMessage()));
        // After a failed login the "user" preference stays the empty string.
        assertEquals("", AppUtils.getPreference(a, "user"));
        type(a, R.id.password, "secret1");
        a.findViewById(R.id.login).performClick();
        waitFor(a::isFinishing);
        assertEquals(user.get("userId"), AppUtils.getUserInfo(a).get("userId"));
        assertEquals("Lee", AppUtils.getUserInfo(a).get("nickName"));
        // the map tab's avatar now stands for the account and opens its profile
        startMapTab().getView().findViewById(R.id.portrait).performClick();
        nextStarted(ProfileActivity.class);
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String phone = newPhone();
        newUser(phone, "oldpass1");
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.phone, phone);
        login.findViewById(R.id.forget).performClick();
        // The forget screen may start only after other work, so the test waits until the intent is
        // recorded.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ForgetActivity a = start(ForgetActivity.class, shadowOf(login).getNextStartedActivity());
        // The phone typed on the login screen is carried over and shown after the name of country
        // 630.
        assertEquals("刚果金 " + phone, ((TextView) a.findViewById(R.id.user)).getText().toString());
        // a country that sells recharge cards asks the service server for the code
        a.openOrCreateDatabase("recharge.db", 0, null).execSQL("update country set isVC=1 where code='630'");
        String code = requestCode(a, phone);
        type(a, R.id.password, "newpass1");
        type(a, R.id.passwordAgain, "newpass1");
        type(a, R.id.validateCode, code);
        a.findViewById(R.id.submit).performClick();
        waitFor(a::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // The old password must now fail and the new one succeed, both on the same login screen.
        type(login, R.id.password, "oldpass1");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "密码错误".equals(dialogMessage()));
        type(login, R.id.password, "newpass1");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void changePassword() throws Exception {
        Map<String, String> user = newUser(newPhone(), "secret1");
        // Storing the account info in the "user" preference signs the user in without going
        // through LoginActivity.
        AppUtils.putPreference(RuntimeEnvironment.getApplication(), "user", AccountActions.info(user));
        ProfileActivity profile = start(ProfileActivity.class, null);
        View update = profile.findViewById(R.id.updatePassword);
        // A phone account shows the change-password entry, while a WeChat account hides it, as
        // checked at the end of the WeChat test.
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        PasswordActivity a = start(PasswordActivity.class, shadowOf(profile).getNextStartedActivity());
        type(a, R.id.password, "secret9");
        type(a, R.id.newPassword, "newpass1");
        type(a, R.id.passwordAgain, "newpass2");
        a.findViewById(R.id.submit).performClick();
        // A mismatched repeat is caught locally on passwordAgain, and no request is sent.
        assertEquals("再次输入的密码需要跟密码相同", ((EditText) a.findViewById(R.id.passwordAgain)).getError().toString());
        type(a, R.id.passwordAgain, "newpass1");
        a.findViewById(R.id.submit).performClick();
        // With the repeat fixed, the wrong old password is rejected by the server in a dialog.
        waitFor(() -> "原密码错误".equals(dialogMessage()));
        type(a, R.id.password, "secret1");
        a.findViewById(R.id.submit).performClick();
        waitFor(a::isFinishing);
        // The held map is the stub's row, so the new MD5 hash shows up on it directly.
        assertEquals(AppUtils.md5HexOfString("newpass1"), user.get("password"));
    }

    @Test
    public void editProfileAndPhone() throws Exception {
        String phone = newPhone();
        Map<String, String> user = newUser(phone, "secret1");
        AppUtils.putPreference(RuntimeEnvironment.getApplication(), "user", AccountActions.info(user));
        ProfileActivity a = start(ProfileActivity.class, null);
        assertEquals("Lee", ((EditText) a.findViewById(R.id.nickName)).getText().toString());
        type(a, R.id.phone, phone);
        // Typing the account's own phone number keeps the code field hidden, because only a change
        // of number needs verification.
        assertEquals(View.GONE, a.findViewById(R.id.layout_validateCode).getVisibility());
        type(a, R.id.nickName, "Zhang");
        View portrait = a.findViewById(R.id.portrait);
        pick(portrait::performClick, picture("me.jpg", 80, 80));
        a.findViewById(R.id.submit).performClick();
        waitFor(a::isFinishing);
        assertEquals("Zhang", AppUtils.getUserInfo(a).get("nickName"));
        assertEquals("Zhang", user.get("nickName"));
        // The portrait picked as me.jpg is uploaded, and the stub serves a file of nonzero size
        // under the stored name.
        assertTrue(Files.size(ServiceServer.image(user.get("portrait"))) > 0);

        String newPhone = newPhone();
        a = start(ProfileActivity.class, null);
        type(a, R.id.phone, newPhone);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_validateCode).getVisibility());
        type(a, R.id.validateCode, requestCode(a, newPhone));
        a.findViewById(R.id.submit).performClick();
        waitFor(a::isFinishing);
        assertEquals(newPhone, AppUtils.getUserInfo(a).get("phone"));
        // The same row is now found under the new number, which shows the phone was changed rather
        // than a new account created.
        assertEquals(user, AccountActions.user("630", newPhone));
    }

    @Test
    public void logoutAndDeleteAccount() throws Exception {
        Map<String, String> user = newUser(newPhone(), "secret1");
        AppUtils.putPreference(RuntimeEnvironment.getApplication(), "user", AccountActions.info(user));
        ProfileActivity a = start(ProfileActivity.class, null);
        a.findViewById(R.id.exit).performClick();
        // Logout finishes the screen and clears the preference synchronously, so no waitFor is
        // needed.
        assertTrue(a.isFinishing());
        assertEquals("", AppUtils.getPreference(a, "user"));

        AppUtils.putPreference(a, "user", AccountActions.info(user));
        a = start(ProfileActivity.class, null);
        a.findViewById(R.id.delUser).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppUtils.getPreference(a, "user"));
        assertNull(AccountActions.user("630", user.get("phone")));
    }

    @Test
    public void wechatLoginWithDeliveredResponse() throws Exception {
        LoginActivity a = start(LoginActivity.class, null);
        a.findViewById(R.id.wechat).performClick();
        // The WeChat button finishes the screen at once and stores no user.
        assertTrue(a.isFinishing());
        assertEquals("", AppUtils.getPreference(a, "user"));

        // These extras act as a delivered WeChat login response with result "0" and an
        // authorization code.
        Intent resp = new Intent().putExtra("wechatLoginResp", "0").putExtra("code", "code-of-test");
        a = start(LoginActivity.class, resp);
        // The stub doesn't know the code yet, so the login fails with the expired-authorization
        // message.
        waitFor(() -> "微信授权已失效，请重新登录".equals(dialogMessage()));
        // Once the code maps to an openid, the same response logs in and stores a user of type
        // "2".
        AccountActions.wechatCodes.put("code-of-test", "openid-of-test");
        a = start(LoginActivity.class, resp);
        waitFor(a::isFinishing);
        Map<String, String> info = AppUtils.getUserInfo(a);
        assertEquals("2", info.get("userType"));
        ProfileActivity profile = start(ProfileActivity.class, null);
        assertEquals(View.GONE, profile.findViewById(R.id.updatePassword).getVisibility());
    }
}
