/*
 * Sets up an off-screen OpenGL ES 2 environment through the EGL10 API. eglInit initializes the
 * default display, picks a config matching the channel and depth fields, creates a width-by-height
 * pbuffer surface and a version-2 context, and makes them current on the calling thread. getGL10
 * then returns that context's GL object. destroy undoes the setup in reverse order, on the same
 * thread.
 */
package com.lemon.common.util;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * 辅助类 EGLHelper，基于 Pbuffer 创建离屏 EGL 环境
 */
class EGLHelper {


    /**
     * Attribute key for the context client version, which EGL10 has no named constant for; paired
     * with 2 below to request an ES 2 context.
     */
    private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private EGLConfig mEglConfig;

    private GL10 mGL;
    /**
     * Minimum bits per channel; eglChooseConfig also accepts configs with larger sizes.
     */
    private int red = 4;
    private int green = 4;
    private int blue = 4;
    private int alpha = 4;
    private int depth = 16;
    private int renderType = EGL14.EGL_OPENGL_ES2_BIT; // for the version 2 context below
    private EGLContext shareContext = EGL10.EGL_NO_CONTEXT;

    public EGLHelper eglInit(int width, int height) {
        /** EGL 属性*/
        int[] mAttributes = {
                EGL10.EGL_RED_SIZE, red,
                EGL10.EGL_GREEN_SIZE, green,
                EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_RENDERABLE_TYPE, renderType,
                EGL10.EGL_NONE
        };

        /** 获取 EGL的 10 版本*/
        mEgl = (EGL10) EGLContext.getEGL();

        /** 获取显示设备*/
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);


        /** 初始化显示设备*/
        int[] version = new int[2];
        // 参数二：返回 EGL 主次版本号
        mEgl.eglInitialize(mEglDisplay, version);


        /** 选择 config*/
        int[] configsNum = new int[1];

        // This first call passes a null array only to learn how many configs match, so the array
        // below can be sized exactly.
        mEgl.eglChooseConfig(mEglDisplay, mAttributes, null, 0, configsNum);
        EGLConfig[] configs = new EGLConfig[configsNum[0]];

        // 参数三：所有符合条件的配置config数组,
        // 参数四：configs数组的大小，
        // 参数五：返回符合条件的config数量
        mEgl.eglChooseConfig(mEglDisplay, mAttributes, configs, configsNum[0], configsNum);

        // EGL returns matches sorted by its own preference, so index 0 is the best fit.
        mEglConfig = configs[0];

        int[] surfaceAttributes = {
                EGL10.EGL_WIDTH, width,
                EGL10.EGL_HEIGHT, height,
                EGL10.EGL_NONE
        };

        /** 获取 EGL surface*/
        mEglSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, surfaceAttributes);

        /** 获取 EGL Context*/
        int[] contextAttr = {
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };


        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, shareContext, contextAttr);

        // The same pbuffer serves as both draw and read surface.
        mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        mGL = (GL10) mEglContext.getGL();

        return this;
    }

    public GL10 getGL10() {
        return mGL;
    }

    public void destroy() {
        // Unbinding first lets the destroy calls below free the surface and context at once
        // instead of deferring while they are current.
        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        mEgl.eglDestroyContext(mEglDisplay, mEglContext);
        mEgl.eglTerminate(mEglDisplay);
    }


}
