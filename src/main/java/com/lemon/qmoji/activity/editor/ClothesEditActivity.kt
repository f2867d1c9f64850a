/*
 * Runs the clothing editor: a half-screen OpenGL preview drawn by QmojiRenderer, plus a single
 * non-swipeable tab holding FullClothesFragment, whose picks reach the renderer through
 * onMaterialSelected. Confirming saves the sprite and asks for a cover image. Whichever save
 * callback fires, the cover is then cropped into the avatar file on a background thread, the
 * preview and share caches are cleared, and the activity finishes with RESULT_OK. initView creates
 * the renderer, so it must run before any click or lifecycle callback uses it. onPause snapshots
 * unfinished edits to the temp sprite directory, and any pack.rc there is deleted on start and
 * before each save.
 */
package com.lemon.qmoji.activity.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.helper.realm.deleteAll
import com.lemon.common.events.PersonAvatarEvent
import com.lemon.common.extension.deleteFile
import com.lemon.common.extension.exists
import com.lemon.common.extension.removeListFiles
import com.lemon.common.util.BitmapUtil
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.R
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.PreviewData
import com.lemon.qmoji.data.db.ShareData
import com.lemon.qmoji.puppet.QmojiRenderer
import com.lemon.ui.adapter.TabPagerAdapter
import com.lemon.ui.activity.AnalyticsActivity
import com.lemon.ui.util.hide
import com.lemon.ui.views.LmViewPager
import com.lemon.ui.views.PointProgressView
import com.lemon.ui.views.TouchImageView
import java.io.File
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync

class ClothesEditActivity : AnalyticsActivity(), FullClothesFragment.SelectClothMaterialListener {
    private var editorFragment: EditorFragment? = null
    lateinit var qmojiRenderer: QmojiRenderer
    /**
     * Set once the EditorFragment has been added, so repeated confirm taps never add a second
     * instance.
     */
    private var fragmentAdded = false
    /**
     * Built on first access, when the pager adapter is created in initView.
     */
    private val fullClothesFragment: FullClothesFragment by lazy { return@lazy FullClothesFragment.newInstance(0) }

    override fun getStatusBarColor(): Int {
        return ClothesEditActivity.statusBarColor
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_clothes_edit
    }

    override fun isImageViewHeadStatusBar(): Boolean {
        return true
    }

    override fun initData(intent: Intent?) {

    }

    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        // Removes any pack.rc left in the temp sprite directory before the renderer is bound.
        deleteCachedPack()
        findViewById<PointProgressView>(AppResources.ViewIds.clothLoadingView).startAnimation()
        val upAnim = AnimationUtils.loadAnimation(this, R.anim.anim_up)
        upAnim?.duration = 600
        findViewById<RelativeLayout>(AppResources.ViewIds.editorArea).startAnimation(upAnim)
        // Must run before bindSurface, which receives the same half-screen width and height that
        // this applies to the view.
        resizePreview()
        qmojiRenderer = QmojiRenderer()
        qmojiRenderer.bindSurface(findViewById(AppResources.ViewIds.glPreview), false, true, DeviceUtils.getScreenWidth() / 2, DeviceUtils.getScreenHeight() / 2, QmSettings.designWidth, QmSettings.designHeight, 0)
        // The loading indicator stays visible until the renderer reports its first frame; the
        // nullable lookups tolerate a view that is already gone.
        qmojiRenderer.setFirstFrameListener(object : QmojiRenderer.FirstFrameListener {
            override fun onFirstFrame() {
                findViewById<PointProgressView?>(AppResources.ViewIds.clothLoadingView)?.stopAnimation()
                findViewById<PointProgressView?>(AppResources.ViewIds.clothLoadingView)?.hide()
            }
        })
        // With only one tab, swiping is turned off so the pager stays on the clothes list.
        findViewById<LmViewPager>(AppResources.ViewIds.vp).slidable = false
        findViewById<LmViewPager>(AppResources.ViewIds.vp).apply {
            adapter = TabPagerAdapter(supportFragmentManager, Pair(ClothesEditActivity.title, fullClothesFragment))
            offscreenPageLimit = 1
        }
        findViewById<TouchImageView>(AppResources.ViewIds.confirmBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadClothesScene()
            }
        })
        findViewById<TouchImageView>(AppResources.ViewIds.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        // The first-use event is sent only while the first-use setting is on.
        if (QmSettings.isFirstUseEvent) {
            ReportManager.getInstance().report("first_use_show_clothes_edit_page", ShareTarget.TOUTIAO, ShareTarget.UM)
        }
    }

    private fun resizePreview() {
        val layoutParams = findViewById<GLSurfaceView>(AppResources.ViewIds.glPreview).layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = DeviceUtils.getScreenHeight() / 2
        layoutParams.width = DeviceUtils.getScreenWidth() / 2
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        findViewById<GLSurfaceView>(AppResources.ViewIds.glPreview).layoutParams = layoutParams
    }

    /**
     * Confirm handler; everything after the guard runs on every tap, including saveSprite and
     * requestCover.
     */
    private fun loadClothesScene() {
        if (!fragmentAdded) {
            fragmentAdded = true
            editorFragment = EditorFragment()
            // Uses the framework fragmentManager, not supportFragmentManager, and commits even if
            // state was already saved, so a late tap does not throw.
            val ft = fragmentManager.beginTransaction()
            ft.add(editorFragment, javaClass.simpleName)
            ft.commitAllowingStateLoss()
        }
        // SelectUtil.applyCache and the save report run before the sprite is written.
        SelectUtil.applyCache()
        reportSaveEvent()
        deleteCachedPack()
        qmojiRenderer.saveSprite(QmojiPaths.getSpriteDir())
        // All three outcomes, failure included, lead to onDismiss, so the editor closes even when
        // no cover is written.
        qmojiRenderer.requestCover("", QmojiPaths.coverPath, QmSettings.designWidth, QmSettings.designHeight, object : QmojiRenderer.SaveCallback {
            override fun onSaveFailed() {
                onDismiss()
            }

            override fun onPngSaved(s: String?) {
                onDismiss()
            }

            override fun onGifSaved(s: String?) {
                onDismiss()
            }
        })
    }

    private fun onDismiss() {
        doAsync {
            // Avatar work runs only if the cover file exists; the cache clearing below runs either
            // way.
            if (QmojiPaths.coverPath.exists()) {
                var bitmap: Bitmap? = null
                var newBmp: Bitmap? = null
                try {
                    bitmap = BitmapFactory.decodeFile(QmojiPaths.coverPath)
                    newBmp = BitmapUtil.centerSquareCrop(bitmap, 0.5f, 0.5f, 0.1f)
                    val targetFile = File(QmojiPaths.getAvatarPath())
                    BitmapUtil.saveBmpToFile(newBmp, targetFile, Bitmap.CompressFormat.PNG)
                } catch (e: Exception) {
                    bitmap?.recycle()
                    newBmp?.recycle()
                } finally {
                    bitmap?.recycle()
                    newBmp?.recycle()
                    // In finally, so PersonAvatarEvent is posted whenever a cover existed, even if
                    // decoding, cropping or saving threw.
                    EventBus.getDefault().post(PersonAvatarEvent())
                }
            }
            // Preview and share rows and their cache directories are wiped after each save.
            PreviewData().deleteAll()
            ShareData().deleteAll()
            QmojiPaths.getPreviewCacheDir().removeListFiles()
            QmojiPaths.getShareCacheDir().removeListFiles()
            // Passes 2000 with a block that returns RESULT_OK along with the activity's own intent
            // and then finishes.
            uithread(2000) {
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Called by FullClothesFragment through SelectClothMaterialListener; the index is widened to
     * Long for the renderer.
     */
    override fun onMaterialSelected(index: Int) {
        qmojiRenderer.replaceAttachment(index.toLong())
    }

    private fun deleteCachedPack() {
        if ((QmojiPaths.getTempSpriteDir() + "/pack.rc").exists()) {
            (QmojiPaths.getTempSpriteDir() + "/pack.rc").deleteFile()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<GLSurfaceView>(AppResources.ViewIds.glPreview).onResume()
    }

    /**
     * If the activity is not finishing (for example when it goes to the background), the current
     * sprite is saved to the temp directory. uninit runs in both branches, before the GL view
     * pauses.
     */
    override fun onPause() {
        if (!isFinishing) {
            qmojiRenderer.saveSprite(QmojiPaths.getTempSpriteDir())
        }
        qmojiRenderer.uninit()
        findViewById<GLSurfaceView>(AppResources.ViewIds.glPreview).onPause()
        super.onPause()
    }

    /**
     * uninit is called here as well as in onPause, and release comes last.
     */
    override fun onDestroy() {
        super.onDestroy()
        SelectUtil.clear()
        qmojiRenderer.uninit()
        qmojiRenderer.release()
    }

    companion object {
        val statusBarColor = 0xFF80E0FF.toInt()
        val title = "服装"
    }

    /**
     * Sends the chosen gender, bodily form and cloth id. The first-use variant goes out in
     * addition to the regular save event, not in its place.
     */
    private fun reportSaveEvent() {
        val map = HashMap<String, String>()
        map.put("gender", if (QmSettings.isBoyGender) "male" else "female")
        map.put("bodilyform", QmSettings.bodilyForm)
        map.put("body", QmSettings.clothId.toString())
        if (QmSettings.isFirstUseEvent) {
            ReportManager.getInstance().report("first_use_clothes_edit_page_save", map, ShareTarget.UM, ShareTarget.TOUTIAO)
        }
        ReportManager.getInstance().report("clothes_edit_page_save", map, ShareTarget.UM, ShareTarget.TOUTIAO)
    }
}
