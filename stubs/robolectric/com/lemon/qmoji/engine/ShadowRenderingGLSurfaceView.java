/*
 * Stand-in for the GL thread of android.opengl.GLSurfaceView (Robolectric runs no EGL and no GL
 * thread). A Robolectric shadow that keeps the view's GL queue and drives its Renderer on the main
 * looper, in the order a GL thread would: queued events first, then, once the renderer is set and
 * the view is attached and resumed, onSurfaceCreated, onSurfaceChanged with the view's size and a
 * first onDrawFrame; after that one onDrawFrame per requestRender (every render mode draws on
 * request only, so the looper can go idle). onPause drops the surface, and onResume (or a new
 * size, or a new attach) brings it back through onSurfaceCreated/onSurfaceChanged, as a view that
 * does not preserve its EGL context does. Where the GL thread would block in Qmoji.create while
 * another engine is live, surface creation waits until an event (uninit) frees the engine.
 * Everything runs when the main looper idles, e.g. shadowOf(getMainLooper()).idle().
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.lemon.qmoji.engine;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(GLSurfaceView.class)
public class ShadowRenderingGLSurfaceView extends ShadowGLSurfaceView {

    /** Views whose surface waits for the engine to be free. */
    private static final Set<ShadowRenderingGLSurfaceView> waiting = new LinkedHashSet<>();

    @RealObject
    private GLSurfaceView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean attached;
    private boolean paused;
    private boolean surface;
    private boolean sizeChanged;
    private boolean drawRequested;
    private boolean posted;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        attached = view.isAttachedToWindow();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                schedule();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                surface = false;
                waiting.remove(ShadowRenderingGLSurfaceView.this);
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    sizeChanged = true;
                    schedule();
                }
            }
        });
        schedule();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        drawRequested = true;
        schedule();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        events.add(r);
        schedule();
    }

    @Override
    @Implementation
    protected void onPause() {
        paused = true;
        surface = false;
        waiting.remove(this);
    }

    @Override
    @Implementation
    protected void onResume() {
        paused = false;
        schedule();
    }

    /** The holder's callbacks reach no GL thread here: the surface follows the view. */
    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }

    private boolean wantsSurface() {
        return renderer != null && attached && !paused;
    }

    private void schedule() {
        if (!posted && (!events.isEmpty()
                || wantsSurface() && (!surface || sizeChanged || drawRequested))) {
            posted = true;
            handler.post(this::step);
        }
    }

    /** One turn of the GL thread's loop. */
    private void step() {
        posted = false;
        Runnable event = events.poll();
        if (event != null) {
            event.run();
            // the event may have released the engine another view waits for
            for (ShadowRenderingGLSurfaceView other : new ArrayList<>(waiting)) {
                other.schedule();
            }
        } else if (wantsSurface()) {
            if (!surface) {
                if (!ShadowQmoji.engineFree()) {
                    waiting.add(this);
                    return;
                }
                waiting.remove(this);
                surface = true;
                sizeChanged = true;
                renderer.onSurfaceCreated(null, null);
            }
            if (sizeChanged) {
                sizeChanged = false;
                drawRequested = true;
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            }
            if (drawRequested) {
                drawRequested = false;
                renderer.onDrawFrame(null);
            }
        }
        schedule();
    }
}
