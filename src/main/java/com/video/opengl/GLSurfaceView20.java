/*
 * A GLSurfaceView built from a context alone, plus a callback interface that reports a scale value
 * with its view and touch event.
 */
package com.video.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

public class GLSurfaceView20 extends GLSurfaceView {

    public GLSurfaceView20(Context context) {
        super(context);
    }

    /** 缩放监听 */
    public interface OnZoomListener {
        void onScale(float scale, View view, MotionEvent event);
    }
}
