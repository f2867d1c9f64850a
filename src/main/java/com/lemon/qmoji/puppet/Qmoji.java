package com.lemon.qmoji.puppet;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.Semaphore;

/**
 * Wraps one native engine context. The static one-permit semaphore lets only one instance hold a
 * live context at a time across the process.
 */
public final class Qmoji {

    static {
        // Loads the native library when the class is initialized, before any native method below
        // can run.
        System.loadLibrary("Qmoji");
    }

    /**
     * One permit: a second create blocks until the current holder releases it.
     */
    private static final Semaphore contextLock = new Semaphore(1);
    /**
     * Thread that made the latest instance; -1 until the first create. It is static, so each
     * create overwrites it.
     */
    private static long ownerThreadId = -1;

    /**
     * Zero means no native context. Every wrapper except setBackgroundColor checks it and does
     * nothing on zero.
     */
    private long context = 0;
    /**
     * True until release returns the permit, so a second release returns no extra permit.
     */
    private boolean holdsPermit = true;

    private Qmoji(String skeletonResPath) {
        // A zero handle here turns every guarded call below into a no-op.
        context = CreateAppDelegate(skeletonResPath);
    }

    public static Qmoji create(String skeletonResPath) {
        // Blocks, ignoring interrupts, while another instance holds the permit. It does so before
        // taking the class monitor, which the holder's release needs.
        contextLock.acquireUninterruptibly();
        synchronized (Qmoji.class) {
            // Recorded before construction so that release is honored only from this same thread.
            ownerThreadId = Thread.currentThread().getId();
            Qmoji qmoji = new Qmoji(skeletonResPath);
            Log.e("Qmoji", "CreateAppDelegate->context:" + qmoji.context + "+++" + ownerThreadId);
            Log.i("Qmoji", "CreateAppDelegate succ: thread id: " + ownerThreadId + " context:" + qmoji.context);
            return qmoji;
        }
    }

    /**
     * set sprite
     *
     * @param spinePaths the paths of spine files
     * @param gender the gender type of skeleton resource
     * @param bodilyForm the bodily form type of skeleton resource
     * @param skinName the skin name to use
     * @return always false; the native result is not reported.
     */
    public boolean setSprite(String gender, String bodilyForm, String skinName, String... spinePaths) {
        Log.e("Qmoji", "setSprite" + "->context:" + context + "+++" + ownerThreadId);
        if (0 != context) {
            SetSprite(context, spinePaths, gender, bodilyForm, skinName);
        }
        return false;
    }

    /**
     * clear sprite
     */
    public void clearSprite() {
        Log.e("Qmoji", "clearSprite" + "->context:" + context + "+++" + ownerThreadId);
        if (0 != context) {
            ClearSprite(context);
        }
    }

    /**
     * set design size of qmoji engine
     *
     * @param designWidth  design width
     * @param designHeight design height
     */
    public void setDesignSize(float designWidth, float designHeight) {
        Log.e("Qmoji", "onSurfaceSizeChanged->context:" + context + "+++" + ownerThreadId
                + " designW:" + designWidth + " designH:" + designHeight);
        if (0 != context) {
            SetDesignSize(context, designWidth, designHeight);
        }
    }

    /**
     * let frame size changed.
     *
     * @param frameWidth  surface width
     * @param frameHeight surface height
     */
    public void setFrameSize(int frameWidth, int frameHeight) {
        Log.e("Qmoji", "onSurfaceSizeChanged->context:" + context + "+++" + ownerThreadId + " width " + frameWidth + " height " + frameHeight);
        if (0 != context) {
            SetFrameSize(context, frameWidth, frameHeight);
        }
    }

    /**
     * set resolution policy
     *
     * @param resolutionPolicy resolution Policy
     */
    public void setResolutionPolicy(int resolutionPolicy) {
        if (0 != context) {
            SetResolutionPolicy(context, resolutionPolicy);
        }
    }

    /**
     * update.
     *
     * @param delta delta
     */
    public void update(float delta) {
        Log.e("Qmoji", "update->context:" + context + "+++" + ownerThreadId);
        if (0 != context) {
            Update(context, delta);
        }
    }

    /**
     * draw frame.
     */
    public void drawFrame() {
        Log.e("Qmoji", "drawFrame" + "->context:" + context + "+++" + ownerThreadId);
        if (0 != context) {
            DrawFrame(context);
        }
    }


    /**
     * replace attachment
     *
     * @param attachmentID attachmentID to replace
     * @return if replace attachment successfully
     */
    public boolean replaceAttachment(long attachmentID) {
        Log.e("Qmoji", "replaceAttachment" + "->context:" + context + "+++" + ownerThreadId);
        // && short-circuits: with no context the native call is skipped and false is returned. The
        // methods below follow the same pattern.
        return 0 != context && ReplaceAttachment(context, attachmentID);
    }


    /**
     * stop animation
     *
     * @return if operation is successful.
     */
    public boolean stopAnimation(boolean isStop) {
        return 0 != context && StopAnimation(context, isStop);
    }

    /**
     * save sprite
     *
     * @param filePath file path
     * @return if save sprite successfully
     */
    public boolean saveSprite(String filePath) {
        return 0 != context && SaveSprite(context, filePath);
    }

    /**
     * set palette
     *
     * @param primaryColors   primary colors
     * @param secondaryColors secondary colors
     * @param paletteKey      palette key
     * @return if set palette successfully
     */
    public boolean setPalette(String primaryColors[], String[] secondaryColors, String paletteKey) {
        return 0 != context && SetPalette(context, primaryColors, secondaryColors, paletteKey);
    }

    /**
     * start animation
     *
     * @param animationID animate ID
     * @param repeat      is repeat
     * @return if start animation successfully
     */
    public boolean startAnimation(int animationID, boolean repeat) {
        return 0 != context && StartAnimation(context, animationID, repeat);
    }

    /**
     * save as gif
     *
     * @return if save gif successfully
     */
    public boolean saveAsGif(int gifWidth, int gifHeight, int frameRate, long bkColor, String filePath) {
        Log.e("Qmoji", "saveAsGif" + "->context:" + context + "+++" + ownerThreadId + "file path " + filePath);
        // The resolution policy is read back from the engine and passed as the native cachePolicy
        // argument.
        return 0 != context && SaveAsGif(context, gifWidth, gifHeight, frameRate, bkColor, filePath,GetResolutionPolicy(context));
    }

    /**
     * getSnapshot
     *
     * @return if get Snapshot successfully
     */
    public boolean getSnapshot(int width, int height, long bkColor, String filePath) {
        Log.e("Qmoji", "getSnapshot" + "->context:" + context + "+++" + ownerThreadId + "file path " + filePath);
        // Passes the same read-back policy as saveAsGif.
        return 0 != context && GetSnapshot(context, width, height, bkColor, filePath, GetResolutionPolicy(context));
    }

    /**
     * Only the thread recorded by the latest create may release. Any other thread gets false, and
     * the permit stays taken.
     */
    public boolean release() {
        synchronized (Qmoji.class) {
            boolean isSucc = false;
            if (ownerThreadId == Thread.currentThread().getId()) {
                Log.e("Qmoji", "ReleaseAppDelegate succ:" + context + "+++" + ownerThreadId);
                if (0 != context) {
                    ReleaseAppDelegate(context);
                    // Zeroing the handle turns later calls into no-ops and stops
                    // ReleaseAppDelegate from running twice on one handle.
                    context = 0;
                }
                // Returns the permit, once, so the next create can proceed.
                if (holdsPermit) {
                    holdsPermit = false;
                    contextLock.release();
                }
                isSucc = true;
            } else {
                Log.i("Qmoji", "ReleaseAppDelegate failed:" + context);
            }

            return isSucc;
        }
    }

    public void setBackgroundColor(long backgroundColor) {
        SetBackgroundColor(context, backgroundColor);
    }

    private native long CreateAppDelegate(String assetPath);

    private native void ReleaseAppDelegate(long context);

    private native void SetDesignSize(long context, float width, float height);

    private native void ClearSprite(long contextID);

    private native boolean SetSprite(long contextID, String[] pathList, String gender, String bodilyForm, String skinName);

    private native void SetFrameSize(long contextID, int width, int height);

    private native void SetResolutionPolicy(long contextID, int resolutionPolicy);

    private native void DrawFrame(long contextID);

    private native void Update(long contextID, float deltaTime);

    private native boolean ReplaceAttachment(long contextID, long attachmentID);

    private native boolean SetPalette(long contextID, String primaryColors[], String secondaryColors[], String paletteKey);

    private native boolean StopAnimation(long contextID, boolean isStop);

    private native boolean StartAnimation(long contextID, int animationID, boolean repeat);

    private native boolean SaveSprite(long contextID, String filePath);

    private native boolean SaveAsGif(long contextID, int gifWidth, int gifHeight, int
            frameRate, long bkColor, String filePath, int cachePolicy);

    private native boolean GetSnapshot(long contextID, int width, int height, long bkColor, String filePath, int cachePolicy);

    private native int  GetResolutionPolicy(long contextID);


    private native void SetBackgroundColor(long contextID, long bkColor);
}
