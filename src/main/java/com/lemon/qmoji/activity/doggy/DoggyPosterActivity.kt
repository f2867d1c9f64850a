/*
 * Shows a dog-themed poster page: it either loads cached avatar.png and poster.jpg from dogDir or,
 * when QmSettings.dogResetImage is set, renders them through QmojiRenderer. On the render path,
 * the renderer's first frame triggers renderAvatarImage. Its save callback runs onDismiss, which
 * decorates the avatar and calls renderPoster on a background thread. A saved poster png then
 * triggers decoratePoster and a main-thread reload of both files into the image views. Share taps
 * load poster.jpg through Glide, shrink it to a 10% thumbnail and hand it to ShareHelper. Results
 * come back through EventBus to handleShareResultEvent, while the renderer follows the activity's
 * resume, pause and destroy calls.
 */
package com.lemon.qmoji.activity.doggy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lemon.common.events.ShareResultEvent
import com.lemon.common.presenter.BaseActivity
import com.lemon.common.util.DeviceUtils
import com.lemon.common.util.QuickClickUtil
import com.lemon.qmoji.R
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.puppet.QmojiRenderer
import com.lemon.qmoji.share.ShareHelper
import com.lemon.ui.util.hide
import com.lemon.ui.util.show
import com.lemon.ui.views.PointProgressView
import com.lemon.ui.views.TouchImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.doAsync

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DoggyPosterActivity : BaseActivity() {

    /**
     * Set to this in initView; the click listeners and thumbnailTarget read it, so they depend on
     * initView having run first.
     */
    lateinit var activity: Activity
    /**
     * Assigned only in initRenderer, which initView calls; onResume, onPause and onDestroy all use
     * it and so assume initView already ran.
     */
    lateinit var qmojiRender: QmojiRenderer

    private val TAG = "DoggyPosterActivity"

    /**
     * avatarDir and posterDir are each passed to setSpine together with dogSharedDir, so both
     * renders share that directory's content.
     */
    private val avatarDir = QmojiPaths.dataDir() + "/dog/avatar"
    private val posterDir = QmojiPaths.dataDir() + "/dog/poster"
    private val dogSharedDir = QmojiPaths.dataDir() + "/dog/dog_shared"
    /**队狗信息缓存图片的路径*/
    val dogDir = QmojiPaths.dataDir() + "/dog"

    /**
     * Decoded in initView and read in renderAvatarImage, where its width and height set the saved
     * avatar's size.
     */
    private var avatarMask: Bitmap? = null

    override fun getStatusBarColor(): Int {
        return R.color.doggy_summon_page_bg_color
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_doggy_poster_page
    }


    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        activity = this
        initRenderer()
        avatarMask = BitmapFactory.decodeResource(resources, R.drawable.img_avatar_mask)
        // The flag is cleared at once, so the render path runs once per time it is set; rendering
        // waits for the renderer's first frame before the avatar is requested.
        if (QmSettings.dogResetImage) {
            QmSettings.dogResetImage = false
            qmojiRender.setFirstFrameListener(object : QmojiRenderer.FirstFrameListener {
                override fun onFirstFrame() {
                    renderAvatarImage()
                    findViewById<PointProgressView>(R.id.itemLoadingView)?.startAnimation()
                }
            })
        } else {
            // 若是已经缓存下头像、海报图片，则直接显示
            val avatarBitmap = BitmapFactory.decodeFile(dogDir + "/avatar.png")
            val posterBitmap = BitmapFactory.decodeFile(dogDir + "/poster.jpg")
            // If either file fails to decode, nothing is set and the image views keep whatever the
            // layout gives them.
            if (avatarBitmap != null && posterBitmap != null) {
                val poster = findViewById<ImageView>(R.id.ivPoster)
                val relativeLayoutParams = poster.layoutParams as RelativeLayout.LayoutParams
                // 设置海报的尺寸
                relativeLayoutParams.width = (posterBitmap.width * 1.1).toInt()
                relativeLayoutParams.height = (posterBitmap.height * 1.1).toInt()
                // toFloat avoids integer division; 2160/1080 = 2.0 centers the poster, while
                // 1920/1080 ≈ 1.78 keeps the layout's BELOW rule.
                if (DeviceUtils.getScreenHeight().toFloat() / DeviceUtils.getScreenWidth() >= 1.8) {
                    // 海报在屏幕中间
                    relativeLayoutParams.removeRule(RelativeLayout.BELOW);
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
                findViewById<ImageView>(R.id.ivPoster).setLayoutParams(relativeLayoutParams);
                // 设置头像
                findViewById<ImageView>(R.id.ivSmallAvatar).setImageBitmap(avatarBitmap)
                findViewById<ImageView>(R.id.ivPoster).setImageBitmap(posterBitmap)
                findViewById<ImageView>(R.id.ivMyAvatar).setImageBitmap(avatarBitmap)
            }
        }

        // isFinishDoggy picks the panel: rlMyInfo and the second share button when true,
        // rlShareInfo without that button when false.
        if (QmSettings.isFinishDoggy) {//分享队狗的 海报页面
            hide(findViewById<View>(R.id.rlShareInfo))
            show(findViewById<View>(R.id.rlMyInfo))
            show(findViewById<Button>(R.id.rlShareToWx2))
            ReportManager.getInstance().report("show_activity_person_page", ShareTarget.TOUTIAO, ShareTarget.UM)//出现我的队狗的海报
        } else {//队狗结束页面
            ReportManager.getInstance().report("show_activity_poster_page", ShareTarget.TOUTIAO, ShareTarget.UM)//出现队狗结束页面
            // Only the not-finished branch records the current page index.
            QmSettings.nowInDoggyPage = DoggyUtil.THIRD_INDEX
            hide(findViewById<View>(R.id.rlMyInfo))
            show(findViewById<View>(R.id.rlShareInfo))
            hide(findViewById<Button>(R.id.rlShareToWx2))
        }
        // This button and rlShareWx share the same poster the same way; they differ only in the
        // reported event name.
        findViewById<Button>(R.id.rlShareToWx2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps that QuickClickUtil.checkQuickClick flags as too quick (argument 1000) are
                // ignored.
                if(!QuickClickUtil.checkQuickClick(1000)){
                    var map = HashMap<String, String>()
                    map.put("click", "share")
                    ReportManager.getInstance().report("click_option_activity_person_page", map, ShareTarget.TOUTIAO, ShareTarget.UM)
                    loadThumbnail(activity, dogDir + "/poster.jpg")
                }
            }
        })
        findViewById<Button>(R.id.rlShareWx).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(!QuickClickUtil.checkQuickClick(1000)) {
                    var map = HashMap<String, String>()
                    map.put("click", "share")
                    ReportManager.getInstance().report("click_option_activity_poster_page", map, ShareTarget.TOUTIAO, ShareTarget.UM)
                    loadThumbnail(activity, dogDir + "/poster.jpg")
                }
            }
        })
        findViewById<TouchImageView>(R.id.btnClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        // A tap here starts a share through loadThumbnail and also opens DoggyAvatarActivity; the
        // share runs asynchronously while the new activity starts.
        findViewById<ImageView>(R.id.ivMyAvatar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(!QuickClickUtil.checkQuickClick(300)) {
                    var map = HashMap<String, String>()
                    map.put("click", "icon")
                    ReportManager.getInstance().report("click_option_activity_person_page", map, ShareTarget.TOUTIAO, ShareTarget.UM)

                    loadThumbnail(activity, dogDir + "/poster.jpg")
                    startActivity(Intent(activity, DoggyAvatarActivity::class.java))
                }
            }
        })
        findViewById<ImageView>(R.id.ivMyDog).setImageResource(QmSettings.dogImageId)
        findViewById<ImageView>(R.id.ivMyDog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(!QuickClickUtil.checkQuickClick(300)) {
                    var map = HashMap<String, String>()
                    map.put("click", "dog")
                    ReportManager.getInstance().report("click_option_activity_person_page", map, ShareTarget.TOUTIAO, ShareTarget.UM)

                    loadThumbnail(activity, dogDir + "/poster.jpg")
                    startActivity(Intent(activity, DoggyInfoActivity::class.java))
                }
            }
        })
        // Registration is needed for handleShareResultEvent to receive events; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this)
    }

    /**
     * One target is reused for every share tap. A 1080x1920 poster gives a 108x192 thumbnail, and
     * a null resource skips sharing. The full-size file path is passed to ShareHelper together
     * with the thumbnail.
     */
    private val thumbnailTarget = object : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
            val matrix = Matrix()
            matrix.setScale(0.1f, 0.1f)
            resource?.let {
                val thumbnail = Bitmap.createBitmap(resource, 0, 0, resource.width, resource.height, matrix, true)
                ShareHelper.shareImageToWechat(activity, dogDir + "/poster.jpg", thumbnail)
            }
        }
    }

    /**
     * Returns right away; the share itself happens later in thumbnailTarget.onResourceReady.
     */
    private fun loadThumbnail(activity: Activity, path: String) {
        Glide.with(activity).asBitmap().load(path).into(thumbnailTarget)
    }

    /**
     * Releases the renderer and drops the EventBus subscription made in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        qmojiRender.release()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun handleShareResultEvent(event: ShareResultEvent) {
        // When the dog flow is not finished, any result, including cancel or failure, moves to
        // DoggyAvatarActivity and closes this page. Otherwise the result is only reported; a
        // result matching none of the three constants adds no "state" key, and "click" is always
        // "dog".
        if (!QmSettings.isFinishDoggy) {
            // 跳转到队狗的界面
            startActivity(Intent(activity, DoggyAvatarActivity::class.java))
            finish()
        } else {
            var map = HashMap<String, String>()
            if (event.result == ShareResultEvent.RESULT_CANCEL) {
                map.put("state", "cancel")
            } else if (event.result == ShareResultEvent.RESULT_FAILED) {
                map.put("state", "failed")
            } else if (event.result == ShareResultEvent.RESULT_SUCCESS) {
                map.put("state", "success")
            }
            map.put("click", "dog")
            ReportManager.getInstance().report("activity_person_share_to_wechat_timeline", map, ShareTarget.TOUTIAO, ShareTarget.UM)
        }
    }

    /**绑定 qmojirender 和 surfaceView*/
    private fun initRenderer() {
        // Must run before any other use of qmojiRender, because the lifecycle methods and
        // renderAvatarImage all call it.
        qmojiRender = QmojiRenderer()
        qmojiRender.bindSurface(findViewById<GLSurfaceView>(R.id.InfoGLSurfaceView), false, false,
                1200, 1200,
                1200, 1200, Color.WHITE)
    }

    override fun onResume() {
        super.onResume()
        // The GL surface is resumed before the renderer; onPause undoes these steps in reverse
        // order.
        findViewById<GLSurfaceView>(R.id.InfoGLSurfaceView).onResume()
        qmojiRender.onResume()
    }

    override fun onPause() {
        // The renderer is paused and uninitialised before the surface pauses, and super.onPause
        // comes last.
        qmojiRender.onPause()
        qmojiRender.uninit()
        findViewById<GLSurfaceView>(R.id.InfoGLSurfaceView).onPause()
        super.onPause()
    }

    /**
     * 装饰狗，生成海报
     */
    private fun onDismiss() {
        // Both steps run in order in the same background block, so renderPoster starts only after
        // decorateAvatar returns.
        doAsync {
            DoggyUtil.decorateAvatar(baseContext)
            renderPoster()
        }
    }

    /**
     * 渲染png并保存
     */
    private fun renderAvatarImage() {
        // The avatar render uses avatarDir plus dogSharedDir, then saves to avatarDir/avatar.png.
        qmojiRender.setSpine(QmojiPaths.genderFolder, QmSettings.bodilyForm, QmojiPaths.resourceDir(),
                mutableListOf(avatarDir, dogSharedDir))
        // All three callbacks call onDismiss, so the poster step runs even when the avatar save
        // fails.
        qmojiRender.requestCover("", avatarDir + "/avatar.png", avatarMask!!.width, avatarMask!!.height, object : QmojiRenderer.SaveCallback {
            override fun onSaveFailed() {
                onDismiss()
            }

            override fun onPngSaved(pngPath: String) {
                onDismiss()
            }

            override fun onGifSaved(gifPath: String) {
                onDismiss()
            }
        })
    }

    /**
     * 保存海报的图片
     */
    private fun renderPoster() {
        // posterMask is used only for its width and height as the poster output size.
        val posterMask = BitmapFactory.decodeResource(resources, R.drawable.bage_b)
        qmojiRender.setSpine(QmojiPaths.genderFolder, QmSettings.bodilyForm, QmojiPaths.resourceDir(),
                mutableListOf(posterDir, dogSharedDir))
        // The failure and gif callbacks do nothing, so the loading animation started in initView
        // keeps running if the poster save fails.
        qmojiRender.requestCover("", posterDir + "/poster.png", posterMask!!.width, posterMask.height, object : QmojiRenderer.SaveCallback {
            override fun onSaveFailed() { }

            override fun onPngSaved(pngPath: String) {
                // decoratePoster runs on a new thread (subscribeOn), and the view updates in
                // doOnCompleted run on the main thread (observeOn).
                Observable.create<Any> { subscriber ->
                    DoggyUtil.decoratePoster(baseContext)
                    subscriber.onCompleted()
                }.observeOn(AndroidSchedulers.mainThread()).doOnCompleted {
                    findViewById<PointProgressView>(R.id.itemLoadingView)?.stopAnimation()
                    // These are the same files initView reads on the cached path, so a later visit
                    // can show them without rendering.
                    val avatarBitmap = BitmapFactory.decodeFile(dogDir + "/avatar.png")
                    val posterBitmap = BitmapFactory.decodeFile(dogDir + "/poster.jpg")
                    val relativeLayoutParams = findViewById<ImageView>(R.id.ivPoster).layoutParams as RelativeLayout.LayoutParams
                    // 设置海报的尺寸
                    relativeLayoutParams.width = (posterBitmap!!.width * 1.1).toInt()
                    relativeLayoutParams.height = (posterBitmap.height * 1.1).toInt()
                    if (DeviceUtils.getScreenHeight().toFloat() / DeviceUtils.getScreenWidth() >= 1.8) {
                        // 海报在屏幕中间
                        relativeLayoutParams.removeRule(RelativeLayout.BELOW)
                        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                    findViewById<ImageView>(R.id.ivPoster).setLayoutParams(relativeLayoutParams)

                    findViewById<ImageView>(R.id.ivSmallAvatar).setImageBitmap(avatarBitmap)
                    findViewById<ImageView>(R.id.ivPoster).setImageBitmap(posterBitmap)
                    findViewById<ImageView>(R.id.ivMyAvatar).setImageBitmap(avatarBitmap)
                }.subscribeOn(Schedulers.newThread()).subscribe()
            }

            override fun onGifSaved(gifPath: String) { }
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again each time the window regains focus.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    private fun hideSystemUi() {
        val decorView = window.decorView
        //hide the ui
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        decorView.systemUiVisibility = flags
        // The listener applies the same flags again whenever the system clears fullscreen.
        val listener = SystemUiListener(decorView, flags)
        decorView.setOnSystemUiVisibilityChangeListener(listener)
    }

    internal class SystemUiListener(private val decorView: View, private val visibilityFlags: Int): View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            // Only the fullscreen bit is tested; any other change to visibility is left alone.
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.systemUiVisibility = visibilityFlags
            }
        }
    }
}
