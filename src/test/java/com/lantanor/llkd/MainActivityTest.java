/*
 * Tests MainActivity's first launch and its tab switching. On first launch a consent dialog that
 * back cannot close is shown. Agreeing stores the flag, builds two tabs and fetches the service
 * info; declining calls System.exit(0), which a temporary security manager traps. The radio
 * buttons and the pager follow each other, and each tab sets its own status bar color.
 */
package com.lantanor.llkd;

import static com.lantanor.llkd.TestBackend.prefs;
import static com.lantanor.llkd.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TestBackend backend = new TestBackend();

    @Test
    public void consentShowsOnceThenBuildsTabsAndFetchesServiceInfo() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back is ignored, so the user has to answer the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("1", prefs().getString(MainActivity.spfFirstPrivacyAgreement, null));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());

        // The service info lands on the activity and in the preferences.
        waitUntil(() -> prefs().contains(MainActivity.spfKFMobile));
        assertEquals("4008001234", prefs().getString(MainActivity.spfKFMobile, null));
        assertEquals(2, prefs().getInt(MainActivity.spfAuth, 0));
        assertTrue(activity.serviceAgreement.endsWith("/service-agreement"));
        assertTrue(activity.privacyPolicy.endsWith("/privacy-policy"));
        // The backend log holds a 1003 request for that number, answered with success.
        assertTrue(backend.log().contains("1003 18888888888 -> {\"success\":true"));

        // A second launch with the flag stored opens no new dialog, so the latest dialog is still
        // the first one.
        Robolectric.setupActivity(MainActivity.class);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void declineEndsTheProcess() {
        Robolectric.setupActivity(MainActivity.class);
        // The previous manager is kept so that the finally block can restore it; otherwise later
        // tests would run under the trapping manager.
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, so only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit from ending the test JVM; the catch below expects
                // this exception and swallows it.
                throw new SecurityException("exit trapped");
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
        // Declining must not store "1"; default "0" lets a missing key pass.
        assertEquals("0", prefs().getString(MainActivity.spfFirstPrivacyAgreement, "0"));
    }

    @Test
    public void tabsFollowButtonsAndSwipes() {
        TestBackend.launchedBefore(null, 2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        RadioGroup group = activity.findViewById(R.id.radioGroup);

        activity.findViewById(R.id.button_2).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Each tab has its own status bar color, and the tests check it after button clicks and
        // after swipes.
        assertEquals(Color.parseColor("#FFF47D"), activity.getWindow().getStatusBarColor());

        pager.setCurrentItem(0);
        assertEquals(R.id.button_1, group.getCheckedRadioButtonId());
        assertEquals(Color.parseColor("#FF8703"), activity.getWindow().getStatusBarColor());

        pager.setCurrentItem(1);
        assertEquals(R.id.button_2, group.getCheckedRadioButtonId());
        activity.findViewById(R.id.button_1).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.parseColor("#FF8703"), activity.getWindow().getStatusBarColor());
    }
}
