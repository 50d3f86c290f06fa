/*
 * Stand-in for the face-detection SDK's camera preview view. The real SDK needs a phone's camera;
 * this is a plain SurfaceView that a layout can hold.
 */
package com.netease.nis.alivedetected;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class NISCameraPreview extends SurfaceView {

    public NISCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
