/*
 * Stand-in for the face-detection SDK, which needs a phone's camera, ARM-only native libraries and
 * its vendor's service. A detection runs on the main looper once the user has had time for the
 * actions: onReady, the actions, a tip for each, then the outcome that the switch {@link #outcome}
 * names. Without the camera permission the camera can't open, and the detection reports an error.
 */
package com.netease.nis.alivedetected;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AliveDetector {

    public enum Outcome { PASS, FAIL, TIME_OUT, ERROR }

    /** The outcome of the next detections. */
    public static Outcome outcome = Outcome.PASS;

    /** The time a user takes for the actions. */
    public static final long DETECT_MILLIS = 3000;

    private static final AliveDetector instance = new AliveDetector();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private DetectedListener listener;

    public static AliveDetector getInstance() {
        return instance;
    }

    public void init(Context context, NISCameraPreview preview, String businessId) {
        this.context = context;
    }

    public void setDetectedListener(DetectedListener listener) {
        this.listener = listener;
    }

    /** Starts a detection, in place of one that is still under way. */
    public void startDetect() {
        stopDetect();
        handler.postDelayed(this::detect, DETECT_MILLIS);
    }

    public void stopDetect() {
        handler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        stopDetect();
        listener = null;
        context = null;
    }

    private void detect() {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener.onError(1, "CAMERA_ERROR", "相机打开失败");
            return;
        }
        listener.onReady(true);
        ActionType[] actions = ActionType.values();
        listener.onActionCommands(actions);
        for (ActionType action : actions) {
            listener.onStateTipChanged(action, action.tip, 0);
        }
        switch (outcome) {
            case PASS:
                listener.onPassed(true, UUID.randomUUID().toString());
                break;
            case FAIL:
                listener.onPassed(false, null);
                break;
            case TIME_OUT:
                listener.onOverTime();
                break;
            case ERROR:
                listener.onError(2, "DETECT_ERROR", "检测出错");
                break;
        }
    }
}
