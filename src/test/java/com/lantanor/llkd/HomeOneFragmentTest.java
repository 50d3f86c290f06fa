/*
 * Tests the VIP opening on the home tab. The header's drawable resource (vip_1 or vip_2) and the
 * visibility of ll_btn show whether sign is stored as 1. A logged-out user is sent to login; a
 * logged-in user needs the agreement box ticked and an account at the backend. An answer that
 * arrives after the activity is destroyed is still stored, and a stored sign of 1 is shown on
 * launch.
 */
package com.lantanor.llkd;

import static com.lantanor.llkd.TestBackend.prefs;
import static com.lantanor.llkd.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeOneFragmentTest {
    private static final String PHONE = "13900005678";

    @Rule
    public TestBackend backend = new TestBackend();

    private static int header(MainActivity activity) {
        // Compares the resource the drawable was created from, because the ImageView itself
        // exposes nothing to tell vip_1 from vip_2.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_top)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loggedOutOpensLogin() {
        TestBackend.launchedBefore(null, 2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.mipmap.vip_1, header(activity));
        activity.findViewById(R.id.iv_vip).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        TestBackend.next(activity, LoginActivity.class);
    }

    @Test
    public void loggedInOpensVipOnlyWithAgreementAndAccount() throws Exception {
        TestBackend.launchedBefore(PHONE, 2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.iv_vip).performClick();
        assertEquals("请勾选同意《服务协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());
        // With default 2 this check passes whether the key is missing or stored as 2; only an
        // opening, which stores 1, would make it fail.
        assertEquals(2, prefs().getInt(MainActivity.spfSign, 2));

        // The backend has no account for the phone, so it opens nothing.
        activity.findViewById(R.id.cb_agree).performClick();
        activity.findViewById(R.id.iv_vip).performClick();
        // Waits until okhttp has no call running and the main looper has run the callbacks,
        // because a refused opening changes nothing visible that could be polled.
        TestBackend.awaitCallbacks();
        assertEquals("请勾选同意《服务协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.vip_1, header(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_btn).getVisibility());

        backend.createAccount(PHONE);
        activity.findViewById(R.id.iv_vip).performClick();
        waitUntil(() -> "开通成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, prefs().getInt(MainActivity.spfSign, 2));
        assertEquals(R.mipmap.vip_2, header(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_btn).getVisibility());
    }

    @Test
    public void openingAnsweredAfterLeavingIsStored() throws Exception {
        backend.createAccount(PHONE);
        TestBackend.launchedBefore(PHONE, 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.cb_agree).performClick();
        // The backend answers under its own lock, so while the lock is held the request can reach
        // it but gets no answer; the activity is destroyed first and the answer arrives
        // afterwards.
        backend.holdingAnswers(() -> {
            activity.findViewById(R.id.iv_vip).performClick();
            controller.pause().stop().destroy();
        });
        // A stored sign of 1 shows that the late answer was kept even though no activity remains.
        waitUntil(() -> prefs().getInt(MainActivity.spfSign, 2) == 1);
    }

    @Test
    public void resumeShowsStoredVip() {
        TestBackend.launchedBefore(PHONE, 2);
        // commit writes the value before setupActivity reads it.
        prefs().edit().putInt(MainActivity.spfSign, 1).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.mipmap.vip_2, header(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_btn).getVisibility());
    }
}
