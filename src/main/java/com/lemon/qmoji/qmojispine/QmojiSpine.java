package com.lemon.qmoji.qmojispine;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.Semaphore;

public final class QmojiSpine {

    private native void Init(String assets, int FrameWidth,int FrameHeight,int DesignWidth, int DesignHeight,long BackgroundColor);
    public native void SetSpine(String[] skins,String skin,String atlas,String png);
    //Scene
    public native void OnDrawFrame();
    public native void OnSurfaceSizeChanged(int nWidth, int nHeight);
    public native void SetBackgroundColor(long AAGGBBRR);
    private native void UnInit();
    public native void ClearSpine();

    public native boolean MoveAndScale(float xdiff,float ydiff,float scalex,float scaley,float rotate);
    public native void GetPosition(float[] x);
    public native void GetScale(float[] x);

    public native boolean SetPalette(String[] colorname,String[] colorvalue,String paletename);
    // Animation
    public native boolean StartAnimation(int type,boolean bRepeat);
    public native boolean StopAnimation(boolean play);
    public native boolean ReplaceAttachment(long skeletonPtr);
    public native boolean SaveSpine(String savePath);
    public native boolean GetSnapshot(int width, int height, long BackgroundColor, String picturePath);
    public native boolean SaveAsGif(int savetype,int width,int height, long BackgroundColor,String picturePath);
    public native boolean HasAnimation(int type);
    public native boolean BindOffScreenScene(int width,int height,int oriWidth,int oriHeight);
    public native boolean UnBindOffScreenScene(int oriWidth,int oriHeight);

    public static final String Palette_Skin="skincolor";
    public static final String Palette_Hair="haircolor";
    public static final int QmojiAnimation_Gif = 0;
    public static final int QmojiAnimation_Snapshot = 1;
    static {
        // Loaded once when the class is initialized, before any native method can be called.
        System.loadLibrary("QmojiSpine");
    }

    /**
     * Instances come only from create, so Init always runs while the permit is held.
     */
    private QmojiSpine() {

    }

    private static long sId = -1;//用于判断是否同一个线程内调用
    private static final Semaphore sLocker = new Semaphore(1);
    // True until destroy gives the lock back, so a second destroy gives back no extra permit
    private boolean holdsPermit = true;

    public static QmojiSpine create(String assets, int FrameWidth,int FrameHeight,int DesignWidth, int DesignHeight,long BackgroundColor) {
        // Acquire the lock before the class monitor, which destroy needs to give the lock back
        sLocker.acquireUninterruptibly();
        synchronized (QmojiSpine.class) {
            // destroy tears down only when called from this same thread.
            sId = Thread.currentThread().getId();
            QmojiSpine spine = new QmojiSpine();
            spine.Init(assets,FrameWidth,FrameHeight,DesignWidth,DesignHeight,BackgroundColor);
            Log.e("libQmojiSpine", "init succ" + sId+" frameW:"+FrameWidth+" frameH:"+FrameHeight+" designW:"+DesignWidth+" designH:"+DesignHeight);
            return spine;
        }
    }

    //not support multi spine in one scene
    //init节点是所有Solt节点的根节点,而且设置该节点的ScaleX/Y，会影响所有子节点ScaleX/Y
    //所以调用SetSpine()前请确保之前的spine已通过ClearSpine()删除
    public void setSpine(String skeleton, String atlas, String png,String ...skin) {
        // Skins go first. With no skins given an empty array is passed, not null. The skeleton
        // goes into the native skin parameter.
        SetSpine(skin,skeleton,atlas,png);
    }



    public boolean destroy() {
        synchronized (QmojiSpine.class) {
            boolean ret=false;
            // From any other thread nothing is released and false is returned, so the permit stays
            // held and later create calls keep waiting. A second destroy also returns false.
            if (sId == Thread.currentThread().getId() && holdsPermit) {
                holdsPermit = false;
                UnInit();
                sLocker.release();
                Log.e("libQmojiSpine", "UnInit succ" + sId);
                ret=true;
            }
            else {
                Log.e("libQmojiSpine", "UnInit failed" +sId);
            }

            return ret;
        }
    }

}
