/*
 * Drives the account security screen under Robolectric, reached the way a user reaches it: from
 * the main screen's account tab with a session already stored, against a backend the TestBackend
 * rule starts for each test. open() seeds the preferences, waits for the service info and then
 * builds AccountSecurityActivity from the intent the tab started. The tests cover the privacy
 * page, logout, and the cancel-then-confirm dialog for removing the account, and assertLoggedOut
 * checks that all four session keys are gone.
 */
package com.lantanor.llkd;

import static com.lantanor.llkd.TestBackend.prefs;
import static com.lantanor.llkd.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest {
    private static final String PHONE = "13700002468";

    @Rule
    public TestBackend backend = new TestBackend();

    /** Opens account security from the account tab once the service info has arrived. */
    private AccountSecurityActivity open() throws Exception {
        TestBackend.launchedBefore(PHONE, 2);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The service info answer arrives on okhttp's thread; waiting here means privacyPolicy is
        // set before the account screen is opened, and the test later reads that value from the
        // screen.
        waitUntil(() -> main.privacyPolicy != null);
        main.findViewById(R.id.button_2).performClick();
        main.findViewById(R.id.ll_acc_sec).performClick();
        return TestBackend.next(main, AccountSecurityActivity.class);
    }

    /**
     * Each key is checked separately, so a failure names the session key that is still stored.
     */
    private static void assertLoggedOut() {
        for (String key : new String[]{MainActivity.spfLoginStatus, MainActivity.spfLoginPhone,
                MainActivity.spfSign, MainActivity.spfAuth}) {
            assertFalse(key, prefs().contains(key));
        }
    }

    @Test
    public void agreementPagesLoadTheirUrl() throws Exception {
        AccountSecurityActivity activity = open();
        activity.findViewById(R.id.ll_prv).performClick();
        H5Activity page = TestBackend.next(activity, H5Activity.class);
        assertEquals(activity.privacyPolicy, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(activity.privacyPolicy.endsWith("/privacy-policy"));
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

        // H5Activity is started directly here with an empty url extra, which must produce the
        // error toast.
        Intent empty = new Intent().putExtra("url", "").putExtra("title", "服务协议");
        Robolectric.buildActivity(H5Activity.class, empty).setup();
        assertEquals("协议出错了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutClearsSession() throws Exception {
        AccountSecurityActivity activity = open();
        activity.findViewById(R.id.tv_log_out).performClick();
        assertLoggedOut();
        assertEquals("已退出登录！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellationAsksThenRemovesAccount() throws Exception {
        // The account is created at the backend before the screen opens, because this test expects
        // the cancellation request to succeed for it.
        backend.createAccount(PHONE);
        AccountSecurityActivity activity = open();

        activity.findViewById(R.id.ll_cancel_account).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // First round: cancel closes the dialog and leaves the screen open.
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.ll_cancel_account).performClick();
        // Second round confirms. The screen finishes only after the backend answers, so the test
        // waits on isFinishing and then looks for the successful 1005 line in the backend log.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitUntil(activity::isFinishing);
        assertTrue(backend.log().contains("1005 " + PHONE + " -> {\"success\":true"));
        assertLoggedOut();
    }
}
