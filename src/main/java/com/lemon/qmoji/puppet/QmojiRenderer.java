/*
 * Drives the native Qmoji engine from a GLSurfaceView in on-demand render mode. bindSurface
 * configures the view and records the sizes; the GL thread then creates the engine in
 * onSurfaceCreated, loads an initial sprite in onSurfaceChanged, and steps and draws it in
 * onDrawFrame. Public requests are packed into tasks and queued by postMessage onto the GL thread,
 * where handleMessage dispatches them, so every engine call runs on that thread. Results return
 * through callbacks posted to the main looper, each checked again there because release can clear
 * it in between. While paused, sticker loads are held in pendingTasks and replayed after onResume.
 */
package com.lemon.qmoji.puppet;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lemon.qmoji.app.QmojiPaths;
import com.lemon.qmoji.data.QmSettings;
import com.lemon.qmoji.data.db.InitSkeletonTaskKt;
import com.lemon.qmoji.data.db.SkeletonDir;
import com.lemon.qmoji.data.response.emotion.StickerInfo;
import com.lemon.qmoji.data.source.SyncSourceManager;
import com.lemon.qmoji.puppet.task.GifTask;
import com.lemon.qmoji.puppet.task.PaletteTask;
import com.lemon.qmoji.puppet.task.StickerTask;
import com.tencent.mars.xlog.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class QmojiRenderer implements GLSurfaceView.Renderer {

    private GLSurfaceView surfaceView;
    /**
     * Engine handle; null until the first onSurfaceCreated, and replaced by a new engine on each
     * later surface creation.
     */
    private Qmoji qmoji;

    private Handler mainHandler;

    /**
     * Size recorded by bindSurface; onSurfaceChanged passes this to the engine instead of the size
     * the GL callback reports.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Selects how onSurfaceChanged picks its initial sprite: the first stored sticker when true,
     * the stored skeleton otherwise.
     */
    private boolean stickerMode;
    private int designWidth;
    private int designHeight;
    private int backgroundColor;
    /**
     * Sticker tasks that arrived while paused. Nulled by release, after which addPendingTask and
     * resumePausedTasks do nothing.
     */
    private CopyOnWriteArrayList<StickerTask> pendingTasks;
    /**
     * Set only when a msgUninit release succeeds and reset on each surface creation; while true,
     * onDrawFrame skips the engine.
     */
    private boolean released;
    /**
     * Makes firstFrameListener fire once per surface creation rather than on every frame.
     */
    private boolean firstFrameDrawn;
    private FirstFrameListener firstFrameListener;
    /**
     * Written by onPause and onResume on the caller's thread, read on the GL thread by
     * setSpineImpl and loadStickerImpl.
     */
    private boolean paused;

    public void setFirstFrameListener(FirstFrameListener listener) {
        firstFrameListener = listener;
    }

    /**
     * Message ids for handleMessage; each must be distinct, and any id without a case is ignored.
     */
    private final int msgSaveGif = 1002;
    private final int msgReplaceAttachment = 1003;
    private final int msgSetSpine = 1004;
    private final int msgSaveSprite = 1005;
    private final int msgSetPalette = 1006;
    private final int msgStartAnimation = 1007;
    private final int msgStopAnimation = 1008;
    private final int msgUninit = 1009;

    private final int msgSaveCover = 1012;
    private final int msgClearSprite = 1013;
    private final int msgLoadSticker = 1017;
    private StickerCallback stickerCallback;
    private AnimationCallback animationCallback;
    private SaveCallback saveCallback;

    /**
     * Each callback posted through mainHandler runs on the main thread.
     */
    public QmojiRenderer() {
        // callbacks are delivered on the main thread
        mainHandler = new Handler(Looper.getMainLooper());
        // Copy-on-write lets the resume loop remove tasks from the list while iterating its
        // snapshot.
        pendingTasks = new CopyOnWriteArrayList<>();
    }

    /**
     * Must be called before the view is attached or any request is made, since postMessage and the
     * GL callbacks use surfaceView and the stored sizes.
     */
    public void bindSurface(GLSurfaceView surfaceView,
                            boolean stickerMode,
                            boolean transparent,
                            int surfaceViewOuterWidth,
                            int surfaceViewOuterHeight,
                            int designWidth,
                            int designHeight,
                            int backgroundColor) {
        this.designWidth = designWidth;
        this.designHeight = designHeight;
        this.stickerMode = stickerMode;
        this.backgroundColor = backgroundColor;
        this.frameWidth = surfaceViewOuterWidth;
        this.frameHeight = surfaceViewOuterHeight;
        this.surfaceView = surfaceView;
        // use a gles2 renderer
        this.surfaceView.setEGLContextClientVersion(2);
        if (transparent) {
            // RGBA8888 with a 16-bit depth buffer so the surface can be translucent
            this.surfaceView.setEGLConfigChooser(8, 8, 8, 8,
                    16, 0);
            this.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            this.surfaceView.setZOrderOnTop(true);
        }
        // The EGL version and config chooser have to be set before setRenderer, which
        // GLSurfaceView requires.
        this.surfaceView.setRenderer(this);
        //we use on demand rendering!
        this.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Each GL surface creation builds a fresh engine. Qmoji.create blocks until any earlier
        // engine's permit is released, so the engine this renderer still holds (no uninit since
        // the last surface) is released first.
        released = false;
        firstFrameDrawn = false;
        Log.d("QmojiRenderer", String.format("onSurfaceCreated->designW:%s, designH:%s", designWidth, designHeight));
        // The release happens on the GL thread, the same thread that created the engine, so the
        // owner-thread check inside release passes.
        if (qmoji != null) {
            qmoji.release();
        }
        qmoji = Qmoji.create(QmojiPaths.INSTANCE.getBasePath());
        qmoji.setDesignSize(designWidth, designHeight);
        // Engine setup runs once per surface, before any frame is drawn.
        qmoji.setResolutionPolicy(2);
        qmoji.setBackgroundColor(backgroundColor);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The width and height arguments are only logged; the engine gets the outer size stored by
        // bindSurface.
        qmoji.setFrameSize(frameWidth, frameHeight);
        Log.i("QmojiRenderer", "onSurfaceChanged->w:" + width + "--h:" + height);
        String gender = QmojiPaths.INSTANCE.getGender();
        if (!stickerMode) {
            // false selects the sticker skeleton directory in querySkeleton.
            SkeletonDir skeletonDir = querySkeleton(QmSettings.INSTANCE.getBodilyForm(), gender, false);
            if (skeletonDir != null && !TextUtils.isEmpty(skeletonDir.getSkeletonPath())
                    && !TextUtils.isEmpty(skeletonDir.getSkeletonGender())) {
                // The shared base person skeleton is listed first, then the user's skeleton.
                String basePersonSkeletonPath = QmojiPaths.INSTANCE.getBasePath() + "/skeletons/" + "neuter" +  "/normal"
                        + "/preview" + "/shared" + "/" + "person";
                String skeletalPath = QmojiPaths.INSTANCE.getBasePath() + "/skeletons/" + skeletonDir.getSkeletonPath();
                String[] spinesPath = new String[] {basePersonSkeletonPath, skeletalPath};
                qmoji.setSprite(gender, QmSettings.INSTANCE.getBodilyForm(), QmojiPaths.INSTANCE.getSkinDir(), spinesPath);
            } else {
                Log.e("QmojiRenderer", "onSurfaceChanged->skeleton info not found in db");
            }
        } else {
            StickerInfo stickerInfo = SyncSourceManager.INSTANCE.queryFirstSticker();
            if (stickerInfo != null) {
                List<String> spinePaths = stickerInfo.getSpinePathList();
                String[] spinesPath = toArray(spinePaths);
                qmoji.setSprite(gender, QmSettings.INSTANCE.getBodilyForm(), QmojiPaths.INSTANCE.getSkinDir(), spinesPath);
            } else {
                Log.e("QmojiRenderer", "onSurfaceChanged->stickerInfo info not found in db");
            }
            qmoji.clearSprite();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // After a successful uninit the engine context is gone, so nothing is stepped or drawn
        // until the next surface creation resets this.
        if (released) {
            return;
        }
        // Fixed step of 0.033333 per call whatever the real time between frames; frames come only
        // from requestRender or surface events in this render mode.
        qmoji.update(0.033333F);
        qmoji.drawFrame();
        // 持续更新，只回调一次渲染第一帧
        if (!firstFrameDrawn) {
            Log.i("QmojiRenderer", "onDrawFrame draw first frame ");
            firstFrameDrawn = true;
            // Posted to the main thread; the listener is read there, so a listener cleared by
            // release before the post runs is not called.
            mainHandler.post(new Runnable() {
                public void run() {
                    if (firstFrameListener != null) {
                        firstFrameListener.onFirstFrame();
                    }
                }
            });
        }
    }

    /**
     * Returns the first matching directory, or null when the query finds none.
     */
    private SkeletonDir querySkeleton(String bodilyForm, String gender, boolean isDiy) {
        String skeletonSourceType = isDiy ? QmojiPaths.INSTANCE.getPersonSkeletonDir() :
                QmojiPaths.INSTANCE.getStickerSkeletonDir();

        List<SkeletonDir> skeletonDirList = InitSkeletonTaskKt.querySkeletonDir(gender, bodilyForm, skeletonSourceType);
        return skeletonDirList.isEmpty() ? null : skeletonDirList.get(0);
    }

    /**
     * post message to GLThread, do it in sequence queue
     *
     * @param msg    msgId
     * @param params args
     */
    private void postMessage(final int msg, final Object... params) {
        // GLSurfaceView runs queued events on its GL thread in the order they were queued, so
        // requests reach the engine in call order.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                handleMessage(msg, params);
            }
        });
    }

    /**
     * handle the message on do GLES context thread
     *
     * @param msg    msgid
     * @param params arguments
     */
    private void handleMessage(int msg, Object... params) {
        // Messages queued before the first surface creation find no engine and are dropped.
        if (qmoji == null) {
            Log.i("QmojiRenderer", "qmoji engine is null ");
            return;
        }
        switch (msg) {
            case msgSaveGif:
                saveGifImpl((GifTask) params[0]);
                break;
            case msgReplaceAttachment:
                // The render mode draws only on request, so a frame is requested to show the
                // change.
                qmoji.replaceAttachment((Long) params[0]);
                // force render
                surfaceView.requestRender();
                break;
            case msgSetSpine:
                setSpineImpl((StickerTask) params[0]);
                break;
            case msgSaveSprite:
                qmoji.saveSprite((String) params[0]);
                break;
            case msgSetPalette:
                setPaletteImpl((PaletteTask) params[0]);
                break;
            case msgStartAnimation:
                startAnimationImpl((Integer) params[0]);
                break;
            case msgStopAnimation:
                Log.i("QmojiRenderer", "MSG_STOP_ANIMATION ");
                qmoji.stopAnimation((Boolean) params[0]);
                break;
            case msgUninit:
                Log.i("QmojiRenderer", "MSG_UNINIT ");
                // release the native engine; drawing stops once it succeeds
                released = qmoji.release();
                Log.i("QmojiRenderer", released + "");
                break;

            case msgLoadSticker:
                loadStickerImpl((StickerTask) params[0]);
                break;
            case msgSaveCover:
                // requestCover posts gender, path, size; only the path and size at indexes 1 and 2
                // are read.
                saveCoverImpl((String) params[1], (Point) params[2]);
                break;
            case msgClearSprite:
                qmoji.clearSprite();
                break;
        }
    }

    private void saveCoverImpl(final String savePngPath, final Point point) {
        // Snapshot at the requested width and height, background value 0, written to savePngPath.
        final boolean success = qmoji.getSnapshot(point.x, point.y, 0, savePngPath);
        if (saveCallback != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // Checked again on the main thread because release may have nulled the
                    // callback after the post.
                    if (saveCallback != null) {
                        if (success) {
                            Log.i("QmojiRenderer", "saveCover->save png success" + savePngPath);
                            saveCallback.onPngSaved(savePngPath);
                        } else {
                            Log.e("QmojiRenderer", "saveCover->save png fail" + savePngPath);
                            saveCallback.onSaveFailed();
                        }
                    }
                }
            });
        }
    }

    public void onPause() {
        // if activity is paused, sticker tasks are queued and executed after the activity resumes.
        paused = true;
    }

    public void onResume() {
        paused = false;
        resumePausedTasks();
    }

    /**
     * Stores the callback for saveGifImpl to report through; a later saveGif or requestCover
     * replaces it.
     */
    public void saveGif(int width, int height, int fps, long bgColor, String gifPath, List<String> spinePaths, SaveCallback callback) {
        this.saveCallback = callback;
        GifTask task = new GifTask();
        task.setWidth(width);
        task.setHeight(height);
        task.setFrameRate(fps);
        task.setBackgroundColor(bgColor);
        task.setOutputPath(gifPath);
        task.setSpinePaths(toArray(spinePaths));
        postMessage(msgSaveGif, task);
    }

    /**
     * Returns null, not an empty array, for a null or empty list; for example ["a", "b"] gives a
     * two-element array in the same order.
     */
    private String[] toArray(List<String> list) {
        String[] strings = null;
        if (list != null && !list.isEmpty()) {
            strings = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                strings[i] = list.get(i);
            }
        }
        return strings;
    }

    private void saveGifImpl(final GifTask task) {
        if (task == null) {
            return;
        }
        // Loads the task's spines with the current gender and bodily form, then encodes the GIF
        // from that sprite at the task's size, frame rate and background.
        qmoji.setSprite(QmojiPaths.INSTANCE.getGender(),
                QmSettings.INSTANCE.getBodilyForm(), QmojiPaths.INSTANCE.getOutputDir(),
                task.getSpinePaths());

        final boolean success = qmoji.saveAsGif(task.getWidth(), task.getHeight(),
                task.getFrameRate(), task.getBackgroundColor(), task.getOutputPath());
        if (saveCallback != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (saveCallback != null) {
                        if (success) {
                            Log.i("QmojiRenderer", "save gif success");
                            saveCallback.onGifSaved(task.getOutputPath());
                        } else {
                            Log.i("QmojiRenderer", "save gif fail");
                            saveCallback.onSaveFailed();
                        }
                    }
                }
            });
        }
    }

    /**
     * Completion comes through callback.onPngSaved or onSaveFailed on the main thread.
     */
    public void requestCover(String gender, String coverPath, int width, int height, SaveCallback callback) {
        this.saveCallback = callback;
        Point point = new Point();
        point.x = width;
        point.y = height;
        postMessage(msgSaveCover, gender, coverPath, point);
    }

    /**
     * Unlike loadSticker, this only sets the sprite; no snapshot or callback follows.
     */
    public void setSpine(String gender, String bodilyForm,
                         String skinName, List<String> spineJsonPath) {
        Log.i("QmojiRenderer", "--" + gender + "--" + bodilyForm + "--" + skinName);

        StickerTask task = new StickerTask();
        task.setSpinePaths(toArray(spineJsonPath));
        task.setGender(gender);
        task.setBodilyForm(bodilyForm);
        task.setSkinName(skinName);
        postMessage(msgSetSpine , task);
    }

    private void setSpineImpl(StickerTask task) {
        // A task arriving while paused is dropped, not queued.
        if (paused) {
            Log.i("QmojiRenderer", "activity paused，get snapshot fail---" + Thread.currentThread().getId());
            return;
        }
        if (!task.isSpinePathValid()){
            Log.e("QmojiRenderer", "setSpineImp->illegal spine path");
            return;
        }
        Log.i("QmojiRenderer", Arrays.toString(task.getSpinePaths()) + "--"
                + task.getSkeletonGender() + "--" + task.getGender() + "--" + task.getBodilyForm() + "--"
                + task.getSkinName());

        qmoji.setSprite(task.getGender(), task.getBodilyForm(), task.getSkinName(), task.getSpinePaths());

    }

    public void setPalette(List<String> primaryColorList, List<String> secondaryColorList, String paletteKey) {
        PaletteTask task = new PaletteTask();
        task.setPrimaryColors(toArray(primaryColorList));
        task.setSecondaryColors(toArray(secondaryColorList));
        task.setPaletteKey(paletteKey);
        postMessage(msgSetPalette, task);
    }

    private void setPaletteImpl(PaletteTask task) {
        qmoji.setPalette(task.getPrimaryColors(), task.getSecondaryColors(), task.getPaletteKey());
        // Forces a redraw, as in the attachment case.
        surfaceView.requestRender();
    }

    /**
     * The int is boxed to Integer here and unboxed in handleMessage.
     */
    public void startAnimation(int animationId) {
        postMessage(msgStartAnimation, animationId);
    }

    /**
     * handleMessage calls it on the GL thread. The callback fires whatever the native result is.
     */
    private void startAnimationImpl(final int animationId) {
        // Always starts with repeat set to true.
        qmoji.startAnimation(animationId, true);
        if (animationCallback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (animationCallback != null) {
                        animationCallback.onAnimationStarted();
                    }
                }
            });
        }
    }

    public void saveSprite(String filePath) {
        postMessage(msgSaveSprite, filePath);
    }

    public void replaceAttachment(long attachmentId) {
        //replace attachment
        Log.i("QmojiRenderer", "replace ID->" + attachmentId);
        postMessage(msgReplaceAttachment, attachmentId);
    }

    /**
     * The callback replaces any earlier sticker callback and reports on the main thread with false
     * as its first argument.
     */
    public void loadSticker(List<String> spinePaths, int width, int height,
                            String gender, String bodilyForm, String skinName,
                            String savePath, StickerCallback callback) {
        this.stickerCallback = callback;
        StickerTask task = new StickerTask();
        task.setStickerWidth(width);
        task.setStickerHeight(height);
        task.setSpinePaths(toArray(spinePaths));
        task.setGender(gender);
        task.setBodilyForm(bodilyForm);
        task.setSkinName(skinName);
        task.setSavePath(savePath);
        postMessage(msgLoadSticker, task);
    }

    /**
     * Returns true only when the sprite was set and a snapshot attempted, whatever the snapshot's
     * outcome; false when paused (task queued) or the spine paths are invalid, and the resume loop
     * then keeps the task listed.
     */
    private boolean loadStickerImpl(final StickerTask task) {
        boolean result = false;
        if (paused) {
            Log.w("QmojiRenderer", "loadStickerImpl->activity paused，load sticker fail, throw it to task queue wait notify");
            // put to stick queue, wait onResume trigger
            addPendingTask(task);
        } else if (!task.isSpinePathValid()) {
            Log.e("QmojiRenderer", "loadStickerImpl->illegal spine path");
        } else {
            Log.i("QmojiRenderer", "loadStickerImpl->start");
            qmoji.setSprite(task.getGender(), task.getBodilyForm(), task.getSkinName(), task.getSpinePaths());
            final String savePath = task.getSavePath();
            // The snapshot is taken right after setSprite, with -1L as the background value.
            final boolean success = qmoji.getSnapshot(task.getStickerWidth(), task.getStickerHeight(), -1L, savePath);
            if (stickerCallback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stickerCallback != null) {
                            if (success) {
                                Log.i("QmojiRenderer", "loadStickerImpl->save png success");
                                stickerCallback.onSuccess(false, savePath);
                            } else {
                                Log.e("QmojiRenderer", "loadStickerImpl->save png fail");
                                stickerCallback.onFailure(false, savePath);
                            }
                        }
                    }
                });
            }
            // The task counts as handled even when the snapshot failed; the failure is reported
            // through the callback.
            result = true;
        }
        return result;
    }

    public void uninit() {
        // A one-element array holding null; the uninit case reads no parameters.
        postMessage(msgUninit, new Object[]{null});
    }

    private void addPendingTask(StickerTask task) {
        // Duplicates are detected through StickerTask.equals. After release() the task is dropped.
        if (pendingTasks != null && !pendingTasks.contains(task)) {
            Log.i("QmojiRenderer", "addTask->start");
            pendingTasks.add(task);
        }
    }

    /**
     * Re-runs sticker tasks that were queued while paused.
     */
    private void resumePausedTasks() {
        // Runs 300 ms later on the view's own handler, then hands the replay to the GL thread so
        // engine calls stay there.
        surfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("QmojiRenderer", "resumePausedTasks->start");
                if (pendingTasks == null || pendingTasks.isEmpty()) {
                    Log.i("QmojiRenderer", "resumePausedTasks->mPausedTaskList is null or empty");
                } else {
                    // execute on the GL thread
                    surfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Iterates a snapshot. If the renderer is paused again,
                            // loadStickerImpl re-queues the task, which contains() keeps from
                            // duplicating, and it stays listed. release() may have nulled the
                            // list since the check above.
                            CopyOnWriteArrayList<StickerTask> tasks = pendingTasks;
                            if (tasks == null) {
                                return;
                            }
                            for(StickerTask stickerTask:tasks){
                                if (loadStickerImpl(stickerTask)){
                                    tasks.remove(stickerTask);
                                }
                            }
                        }
                    });
                }
            }
        }, 300);
    }

    /**
     * Clears callbacks and the pending queue only; the native engine is released separately
     * through uninit.
     */
    public void release() {
        // release callback
        firstFrameListener = null;
        saveCallback = null;
        stickerCallback = null;
        animationCallback = null;
        if (pendingTasks != null) {
            pendingTasks.clear();
            pendingTasks = null;
        }
    }

    /**
     * Fired once per surface creation, on the main thread, after the first drawn frame.
     */
    public interface FirstFrameListener {
        void onFirstFrame();
    }

    /**
     * isInteractiveSticker is always false from loadStickerImpl.
     */
    public interface StickerCallback {
        void onSuccess(boolean isInteractiveSticker, String stickerPath);

        void onFailure(boolean isInteractiveSticker, String stickerPath);
    }

    public interface AnimationCallback {
        void onAnimationStarted();
    }

    /**
     * onPngSaved comes from requestCover and onGifSaved from saveGif; either can end in
     * onSaveFailed instead.
     */
    public interface SaveCallback {

        void onPngSaved(String png);

        void onGifSaved(String gif);

        void onSaveFailed();
    }
}
