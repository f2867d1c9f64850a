/*
 * Shows the user's dog avatar, can regenerate it with a `QmojiRenderer`, and saves a shareable
 * copy to the device gallery. `initView` binds the renderer to the GL surface first. While the dog
 * flow is unfinished and `dogResetImage` is set, it waits for the first rendered frame and then
 * runs `setupAvatarRender`. That method asks the renderer for a cover PNG, and whatever the
 * outcome, `onDismiss` decorates the avatar on a background thread and shows the result. The
 * lifecycle overrides forward resume, pause and destroy to both the surface view and the renderer,
 * so `qmojiRender` must be assigned before any of them run.
 */
package com.lemon.qmoji.activity.doggy

import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.lemon.common.extension.makeDir
import com.lemon.common.extension.toastCenter
import com.lemon.common.presenter.BaseActivity
import com.lemon.common.util.IOUtils
import com.lemon.common.util.PackageUtil
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.R
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.puppet.QmojiRenderer
import com.lemon.ui.util.hide
import com.lemon.ui.util.show
import com.lemon.ui.views.PointProgressView
import com.lemon.ui.views.TouchImageView
import com.tencent.mars.xlog.Log
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.HashMap

class DoggyAvatarActivity : BaseActivity() {

    override fun getStatusBarColor(): Int {
        return R.color.doggy_summon_page_bg_color
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_doggy_avatar_page
    }

    /**
     * Output directory for the rendered cover, and also the first resource directory passed to
     * `setSpine`.
     */
    private val avatarDir = QmojiPaths.getDataDir() + "/dog/avatar"

    companion object {
        var TAG: String = "DoggyAvatarActivity"
            private set
    }

    /**
     * Assigned by `initRender`, which `initView` calls before anything else; the lifecycle
     * overrides would throw if it were still unset.
     */
    lateinit var qmojiRender: QmojiRenderer
    override fun onDestroy() {
        super.onDestroy()
        qmojiRender.release()
    }

    override fun onResume() {
        super.onResume()
        // The GL surface resumes before the renderer, the reverse of the order used in `onPause`.
        findViewById<GLSurfaceView>(ViewIds.avatarGLSurfaceView).onResume()
        qmojiRender.onResume()
    }

    override fun onPause() {
        // The renderer is paused and uninitialised before its surface view pauses.
        qmojiRender.onPause()
        qmojiRender.uninit()
        findViewById<GLSurfaceView>(ViewIds.avatarGLSurfaceView).onPause()
        super.onPause()
    }

    /**
     * Second resource directory handed to `setSpine`, after `avatarDir`.
     */
    private val sharedDir = QmojiPaths.getDataDir() + "/dog/dog_shared"
    /**
     * Holds `avatar.png`, which is the image displayed, and `share_avatar.jpg`, which is the file
     * copied when the user saves.
     */
    val dogDir = QmojiPaths.getDataDir() + "/dog"

    /**
     * Binds the renderer to the page's GL surface with fixed 1200 size arguments and a white
     * background.
     */
    private fun initRender() {
        qmojiRender = QmojiRenderer()
        qmojiRender.bindSurface(
                findViewById<GLSurfaceView>(ViewIds.avatarGLSurfaceView),
                false,
                false,
                1200,
                1200,
                1200,
                1200,
                Color.WHITE
        )
    }

    /**
     * Shared end point of every render outcome. `decorateAvatar` runs off the main thread, then
     * the UI thread stops the loading dots and reloads `avatar.png` from `dogDir`, not from
     * `avatarDir`.
     */
    private fun onDismiss() {
        doAsync {
            DoggyUtil.decorateAvatar(baseContext)
            runOnUiThread {
                findViewById<PointProgressView>(ViewIds.itemLoadingView)?.stopAnimation()
                val bmp = BitmapFactory.decodeFile(dogDir + "/avatar.png")
                findViewById<ImageView>(ViewIds.ivbigAvatar).setImageBitmap(bmp)
            }
        }
    }

    private fun setupAvatarRender() {
        // The mask is decoded only to size the cover request; `!!` throws if the resource does not
        // decode.
        val mask = BitmapFactory.decodeResource(resources, R.drawable.img_avatar_mask)

        qmojiRender.setSpine(
                QmojiPaths.genderFolder,
                QmSettings.bodilyForm,
                QmojiPaths.getRoleDir(),
                listOf(avatarDir, sharedDir))

        // Writes the cover to `avatarDir/avatar.png` at the mask's width and height. All three
        // callbacks call `onDismiss`, so the loading animation stops even when the save fails.
        qmojiRender.requestCover("", avatarDir + "/avatar.png", mask!!.width, mask.height, object : QmojiRenderer.SaveCallback {
            override fun onSaveFailed() {
                onDismiss()
            }

            override fun onPngSaved(filename: String) {
                onDismiss()
            }

            override fun onGifSaved(filename: String) {
                onDismiss()
            }

        })
    }

    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        initRender()

        // Decoded once for both branches; if the file is missing or unreadable, `decodeFile`
        // returns null and the image view is left empty.
        val bmp = BitmapFactory.decodeFile(dogDir + "/avatar.png")
        val paramMap = HashMap<String, String>()
        // An unfinished flow means the user is inside the summon sequence; a finished flow means
        // they reopened the page later, reported as `person_page`.
        if (!QmSettings.isFinishDoggy) {
            QmSettings.nowInDoggyPage = DoggyUtil.FOURTH_INDEX
            if (QmSettings.dogResetImage) {
                // Rendering waits for the first frame so that the GL surface is live before
                // `setupAvatarRender` issues work to it.
                qmojiRender.setFirstFrameListener(object : QmojiRenderer.FirstFrameListener {
                    override fun onFirstFrame() {
                        findViewById<PointProgressView>(ViewIds.itemLoadingView)?.startAnimation()
                        setupAvatarRender()
                    }
                })
            } else {
                findViewById<ImageView>(ViewIds.ivbigAvatar).setImageBitmap(bmp)
            }
            paramMap["from"] = "poster_page"
        } else {
            // On a revisit, a back button replaces the close button.
            show(findViewById<TouchImageView>(ViewIds.btnBack))
            hide(findViewById<TouchImageView>(ViewIds.btnClose))
            findViewById<ImageView>(ViewIds.ivbigAvatar).setImageBitmap(bmp)
            paramMap["from"] = "person_page"
        }
        ReportManager.getInstance().report("show_activity_icon_page", paramMap, ShareTarget.TOUTIAO, ShareTarget.UM)
        findViewById<TouchImageView>(ViewIds.btnClose).setOnClickListener {
            onBackPressed()
        }
        findViewById<TouchImageView>(ViewIds.btnBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(ViewIds.btnSaveAvatar).setOnClickListener {
            QmojiPaths.getSaveDir().makeDir()
            // Any file already at the generated name is removed so the copy writes a fresh file.
            val target = File(IOUtils.createFileName(QmojiPaths.getSaveDir()))
            if (target.exists()) {
                target.delete()
            }
            IOUtils.copyFile(File(dogDir + "/share_avatar.jpg"), target).also { copySuccess ->
                if (copySuccess) {
                    toastCenter(this.getString(R.string.str_save_success))
                    // Registers the copy with the media store so gallery apps can see it.
                    IOUtils.scanFileToMediaStore(baseContext, target.absolutePath)
                } else {
                    toastCenter(this.getString(R.string.str_save_fail))
                }
                // During the flow, `openWeChatAndFinish` runs after the save attempt whether the
                // copy succeeded or not.
                if (!QmSettings.isFinishDoggy) {
                    openWeChatAndFinish()
                }
                val paramMap = HashMap<String, String>()
                paramMap["click"] = "save"
                ReportManager.getInstance().report("click_option_activity_icon_page", paramMap, ShareTarget.TOUTIAO, ShareTarget.UM)
            }
        }
    }

    /**
     * Marks the flow finished and closes this page. If the target package is installed, it first
     * launches that app's launcher activity in a new task. On any exception it only logs and
     * finishes, leaving `isFinishDoggy` unchanged.
     */
    private fun openWeChatAndFinish() {
        try {
            if (PackageUtil.isPackageInstalled(this, PackageUtil.WECHAT_PACKAGE_NAME)) {
                val intent = Intent()
                val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                intent.action = Intent.ACTION_MAIN
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.component = cmp
                // The flag is set before `startActivity`, so it stays true even if the launch
                // throws.
                QmSettings.isFinishDoggy = true
                startActivity(intent)
                finish()
            } else {
                QmSettings.isFinishDoggy = true
                finish()
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
            finish()
        }
    }
}
