/*
 * Tests the account tab for both session states. Logged out, it shows the not-logged-in name,
 * answers the security entry with a toast and opens login from the avatar row. Logged in, it shows
 * a name ending in the phone's last four digits, the service phone from the backend, and a
 * certification state taken from the stored auth value; the service row starts a dial intent for
 * the service phone.
 */
package com.lantanor.llkd;

import static com.lantanor.llkd.TestBackend.prefs;
import static com.lantanor.llkd.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTwoFragmentTest {
    @Rule
    public TestBackend backend = new TestBackend();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedOutAsksForLogin() {
        TestBackend.launchedBefore(null, 2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_2).performClick();
        assertEquals("未登录", text(activity, R.id.tv_user_name));

        activity.findViewById(R.id.ll_acc_sec).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.ll_avatar_name).performClick();
        TestBackend.next(activity, LoginActivity.class);
    }

    @Test
    public void loggedInShowsAccountAndServicePhone() throws Exception {
        TestBackend.launchedBefore("13800001234", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The service info is saved asynchronously, so the test waits for it and then pauses and
        // resumes the activity, which makes the tab show the stored values.
        waitUntil(() -> prefs().contains(MainActivity.spfKFMobile));
        controller.pause().resume();
        activity.findViewById(R.id.button_2).performClick();

        // The name ends in "1234", the last four digits of the stored phone "13800001234".
        assertEquals("露露凯蒂1234", text(activity, R.id.tv_user_name));
        assertEquals("4008001234", text(activity, R.id.tv_phone));
        // The backend knows no certification for this phone yet.
        assertEquals("未认证", text(activity, R.id.tv_safety_status));
        activity.findViewById(R.id.ll_safety_certification).performClick();
        // While the account is not certified, the entry opens face verification rather than
        // showing a toast.
        TestBackend.next(activity, FaceRecognitionActivity.class);

        activity.findViewById(R.id.ll_kf).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        // With auth stored as 1 and the screen resumed, the status reads as certified and the
        // entry only shows a toast.
        prefs().edit().putInt(MainActivity.spfAuth, 1).commit();
        controller.pause().resume();
        assertEquals("已认证", text(activity, R.id.tv_safety_status));
        activity.findViewById(R.id.ll_safety_certification).performClick();
        assertEquals("您已通过安全认证!", ShadowToast.getTextOfLatestToast());
    }
}
