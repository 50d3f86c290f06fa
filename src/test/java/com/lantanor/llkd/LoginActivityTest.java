/*
 * Drives login for a logged-out user who starts from the VIP page. A code is requested for a valid
 * phone and read back from the SMS line in the backend's log. The login button is enabled only
 * while both phone and code are filled, and login also needs the agreement box ticked. A
 * successful login stores the session and opens face verification; a wrong code or one that was
 * never requested leaves no session.
 */
package com.lantanor.llkd;

import static com.lantanor.llkd.TestBackend.prefs;
import static com.lantanor.llkd.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800001234";

    @Rule
    public TestBackend backend = new TestBackend();

    /** Opens the login screen as a logged-out user does, from the VIP page. */
    private LoginActivity openLogin() {
        TestBackend.launchedBefore(null, 2);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // For a logged-out user the VIP image starts LoginActivity, and next() builds that
        // activity from the started intent.
        main.findViewById(R.id.iv_vip).performClick();
        return TestBackend.next(main, LoginActivity.class);
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void requestCode(LoginActivity activity) throws Exception {
        type(activity, R.id.et_phone, PHONE);
        activity.findViewById(R.id.tv_verify_code).performClick();
        // The code is known only once the backend has logged its SMS line, so the test polls the
        // log for it.
        waitUntil(() -> backend.code(PHONE) != null);
    }

    private void login(LoginActivity activity, String code) {
        type(activity, R.id.et_code, code);
        activity.findViewById(R.id.cb_agree).performClick();
        activity.findViewById(R.id.tv_login_btn).performClick();
    }

    @Test
    public void rightCodeStoresSessionAndOpensFaceVerification() throws Exception {
        LoginActivity activity = openLogin();
        TextView send = activity.findViewById(R.id.tv_verify_code);
        TextView loginButton = activity.findViewById(R.id.tv_login_btn);

        // Seven digits are too few, so only the toast asking for the phone number appears.
        type(activity, R.id.et_phone, "1380000");
        send.performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

        requestCode(activity);
        // After a successful request the send button stays disabled.
        assertFalse(send.isEnabled());
        assertTrue(backend.log().contains("1001 " + PHONE + " ->"));

        assertFalse(loginButton.isEnabled());
        type(activity, R.id.et_code, backend.code(PHONE));
        assertTrue(loginButton.isEnabled());
        type(activity, R.id.et_phone, "");
        assertFalse(loginButton.isEnabled());
        type(activity, R.id.et_phone, PHONE);
        assertTrue(loginButton.isEnabled());

        // Unticked: no request, only the toast.
        loginButton.performClick();
        assertEquals("请勾选同意《服务协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());

        login(activity, backend.code(PHONE));
        waitUntil(activity::isFinishing);
        // Splitting on "1002 " gives one more piece than there are matches, so subtracting one
        // counts the login requests: exactly one, because the unticked click sent none.
        assertEquals(1, backend.log().split("1002 ").length - 1);
        assertEquals("1", prefs().getString(MainActivity.spfLoginStatus, null));
        assertEquals(PHONE, prefs().getString(MainActivity.spfLoginPhone, null));
        // Login stores 2 for sign and for auth; default 0 means a missing key would fail the
        // check.
        assertEquals(2, prefs().getInt(MainActivity.spfSign, 0));
        assertEquals(2, prefs().getInt(MainActivity.spfAuth, 0));
        TestBackend.next(activity, FaceRecognitionActivity.class);
    }

    @Test
    public void wrongOrMissingCodeIsRefused() throws Exception {
        LoginActivity activity = openLogin();
        type(activity, R.id.et_phone, PHONE);
        // No code has been requested for this phone yet, so the backend refuses it with the
        // expired-code toast.
        login(activity, "123");
        waitUntil(() -> "验证码已失效".equals(ShadowToast.getTextOfLatestToast()));

        requestCode(activity);
        // Picks six digits that differ from the real code, so the code is wrong even when the real
        // one is 000000.
        type(activity, R.id.et_code, backend.code(PHONE).equals("000000") ? "000001" : "000000");
        activity.findViewById(R.id.tv_login_btn).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // Neither refusal stores a login status.
        assertFalse(prefs().contains(MainActivity.spfLoginStatus));
    }

    @Test
    public void clearIconEmptiesPhoneAndBackCloses() {
        LoginActivity activity = openLogin();
        type(activity, R.id.et_phone, PHONE);
        activity.findViewById(R.id.iv_clear_phone_number).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.et_phone)).getText().toString());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
