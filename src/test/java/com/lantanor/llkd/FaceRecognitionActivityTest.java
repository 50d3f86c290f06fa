/*
 * Runs face verification with AliveDetector's static outcome chosen by each test; the result comes
 * only after the main looper's clock has advanced by DETECT_MILLIS. startVerification logs a phone
 * in, opens the screen from the account tab and presses the button. It checks that the button
 * stays disabled and that nothing is detected while the camera permission is pending, then answers
 * the permission and lets detection run. The tests cover a pass with its report to the backend, a
 * failure followed by a retry, a time-out and a denied camera.
 */
package com.lantanor.llkd;

import static com.lantanor.llkd.TestBackend.prefs;
import static com.lantanor.llkd.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.netease.nis.alivedetected.AliveDetector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionActivityTest {
    private static final String PHONE = "13600001357";

    @Rule
    public TestBackend backend = new TestBackend();

    /** Opens face verification from the account tab, presses its button, and answers the camera question. */
    private FaceRecognitionActivity startVerification(AliveDetector.Outcome outcome, boolean camera) {
        // The outcome is static and is read when detection runs, so it is set before the button is
        // pressed; failureOffersRetry changes it later so that the retry passes.
        AliveDetector.outcome = outcome;
        TestBackend.launchedBefore(PHONE, 2);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.button_2).performClick();
        main.findViewById(R.id.ll_safety_certification).performClick();
        FaceRecognitionActivity activity = TestBackend.next(main, FaceRecognitionActivity.class);
        activity.tvFaceBtn.performClick();
        assertFalse(activity.tvFaceBtn.isEnabled());
        // No detection runs while the camera permission is being asked for.
        detect();
        assertFalse(activity.tvFaceBtn.isEnabled());
        if (camera) {
            // The permission is granted on the shadow application as well as through the callback,
            // so any later permission check in the activity also sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Robolectric shows no permission dialog, so the result callback is called by hand with
        // request code 0 and a single grant value.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{camera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        detect();
        return activity;
    }

    private static void detect() {
        // Advances the main looper's clock by the detection time, so callbacks scheduled for that
        // time run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AliveDetector.DETECT_MILLIS));
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void passStoresAndReportsCertification() throws Exception {
        backend.createAccount(PHONE);
        FaceRecognitionActivity activity = startVerification(AliveDetector.Outcome.PASS, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("认证成功", title(dialog));
        // Only one dialog was shown, so the result dialog did not appear twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // A pass stores 1 for auth and a failure stores 2, as failureOffersRetry checks.
        assertEquals(1, prefs().getInt(MainActivity.spfAuth, 0));
        waitUntil(() -> backend.log().contains("1004 " + PHONE + " -> {\"success\":true"));

        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failureOffersRetry() {
        FaceRecognitionActivity activity = startVerification(AliveDetector.Outcome.FAIL, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("认证失败", title(dialog));
        assertEquals(2, prefs().getInt(MainActivity.spfAuth, 0));

        // OK on the failure dialog starts another detection, so switching the outcome now turns
        // the retry into a pass. The screen stays open because OK on the success dialog is never
        // pressed.
        AliveDetector.outcome = AliveDetector.Outcome.PASS;
        dialog.findViewById(R.id.btnOk).performClick();
        detect();
        assertEquals("认证成功", title(ShadowDialog.getLatestDialog()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void timeOutReenablesButton() {
        FaceRecognitionActivity activity = startVerification(AliveDetector.Outcome.TIME_OUT, true);
        assertEquals("验证已超时！请重试！", activity.tvFaceBtn.getText().toString());
        assertTrue(activity.tvFaceBtn.isEnabled());
    }

    @Test
    public void deniedCameraFails() {
        FaceRecognitionActivity activity = startVerification(AliveDetector.Outcome.PASS, false);
        assertEquals("认证失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.tvFaceBtn.isEnabled());
        // A denied camera gives only a toast and never a result dialog.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
