/*
 * Sets up a GLSurfaceView the same way from either constructor: a fixed 720x1280 drawing buffer,
 * an OpenGL ES 2 context and a SpineRenderer redrawn continuously.
 */
package com.lemon.qmoji.qmojispine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public final class QmojiSpineSurfaceView extends GLSurfaceView {

    SpineRenderer renderer;
    public QmojiSpineSurfaceView(Context context) {
        super(context);
        init();
    }
    public QmojiSpineSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void init() {
        // The buffer stays 720x1280 whatever size the view is laid out at; the system scales it to
        // fit.
        this.getHolder().setFixedSize(720,1280);
        // GLSurfaceView needs the client version set before setRenderer, and the render mode set
        // only after it.
        this.setEGLContextClientVersion(2);
        renderer = new SpineRenderer();
        this.setRenderer(renderer);
        this.setRenderMode(RENDERMODE_CONTINUOUSLY);
    }
}
