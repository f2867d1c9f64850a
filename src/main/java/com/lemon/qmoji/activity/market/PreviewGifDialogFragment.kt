/*
 * Shows a sticker in a bottom-anchored dialog and lets the user copy, download or share it. The
 * caller hands in the sticker, its thumbnail path and a renderer before showing. On creation,
 * initView restores saved state, wires one of two share-button rows by locale, and calls
 * loadPreview. loadPreview shows the thumbnail first, then an animated preview taken from a Realm
 * PreviewData row or freshly rendered. A button click goes through onShareClicked, which for GIF
 * stickers gets a full-size file from a ShareData row or a new render; handleShare then acts by
 * button id and reports two analytics events, while the sharing flag keeps clicks from
 * overlapping.
 */
package com.lemon.qmoji.activity.market

import android.app.Activity
import android.app.FragmentManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.HorizontalScrollView
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.viewkit.find.util.ViewFinder
import com.helper.realm.RealmHelper
import com.lemon.common.constant.LmConstants
import com.lemon.common.extension.copyTo
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseDialogFragment
import com.lemon.common.util.DeviceUtils
import com.lemon.common.util.IOUtils
import com.lemon.common.util.MediaScanner
import com.lemon.common.util.PackageUtil
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.R
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.PreviewData
import com.lemon.qmoji.data.db.ShareData
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.lemon.qmoji.puppet.QmojiRenderer
import com.lemon.qmoji.share.ShareHelper
import com.lemon.ui.util.hide
import com.lemon.ui.util.loadImage
import com.lemon.ui.util.loadImageSkipMemory
import com.lemon.ui.util.show
import com.lemon.ui.util.showToast
import com.lemon.ui.util.showToastRes
import com.lemon.ui.views.PointProgressView
import com.lemon.ui.views.ShareActionButton
import com.tencent.mars.xlog.Log
import io.realm.RealmQuery
import java.io.File

class PreviewGifDialogFragment : BaseDialogFragment(), View.OnClickListener {
    /**
     * Receives the bitmap that loadThumbnail decodes for the WeChat button and passes it, with the
     * current sharePath, to ShareHelper. When the fragment no longer has an activity, the bitmap
     * is only kept in thumbBitmap and nothing is shared.
     */
    private val bitmapTarget = object : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
            thumbBitmap = resource
            activity?.let { act ->
                ShareHelper.shareEmojiToWechat(act, sharePath, resource)
            }
        }
    }

    private var thumbBitmap: Bitmap? = null
    private var thumbnailPath: String? = null
    private var gifView: ImageView? = null
    private var stickerInfo: StickerInfo? = null
    /**
     * Holds the file last passed to handleShare. bitmapTarget reads it later, when Glide finishes,
     * so handleShare must set it before loadThumbnail runs.
     */
    private var sharePath: String? = ""
    private var shareScrollView: HorizontalScrollView? = null
    /**
     * True from showLoading until hideLoading. While it is set, onShareClicked ignores every
     * click.
     */
    private var sharing = false
    /**
     * When this is null no render can start: loadPreview just stops the spinner and onShareClicked
     * releases the button.
     */
    private var puppetRenderer: QmojiRenderer? = null

    override fun isDialogCancelable() = true
    override fun getDialogWidthRatio() = 0.96
    override fun getLayoutId() = R.layout.dialog_frg_preview_gif
    override fun getAnimStyle() = R.style.preview_gif_dialog_style

    /**
     * Only the sticker, share path and thumbnail path survive recreation. The renderer is not
     * saved, so it stays null afterwards unless setRenderer is called again.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putParcelable(entityKey, stickerInfo)
        outState?.putString(shareFileKey, sharePath)
        outState?.putString(pngPathKey, thumbnailPath)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The gravity is set on the dialog window before the base class builds the content, so the
        // dialog sits at the bottom of the screen.
        dialog.window.setGravity(Gravity.BOTTOM)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The order matters: restoreState must run first so loadPreview sees the sticker after
     * recreation. The setup methods assign gifView, which loadPreview then writes into.
     */
    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)

        if (DeviceUtils.isZH(activity)) {
            setupZhShareButtons()
        } else {
            setupOsShareButtons()
        }

        loadPreview()
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        // On first creation the bundle is null, so the values given through setSticker are kept.
        savedInstanceState?.run {
            stickerInfo = getParcelable(entityKey)
            sharePath = getString(shareFileKey)
            thumbnailPath = getString(pngPathKey)
        }
    }

    /**
     * Chinese-locale row. Every button gets the listener, but the QQ and WeChat buttons are made
     * visible only when their package is installed. Weibo has no such check.
     */
    private fun setupZhShareButtons() {
        gifView = ViewFinder.findView(this, R.id.gifView)
        shareScrollView = view.findViewById(ViewIds.hsShareZH)

        view.findViewById<HorizontalScrollView>(ViewIds.hsShareZH).show()
        view.findViewById<HorizontalScrollView>(ViewIds.hsShareOS).hide()

        view.findViewById<ShareActionButton>(ViewIds.ivQQ).setOnClickListener(this)
        view.findViewById<ShareActionButton>(ViewIds.ivWechat).setOnClickListener(this)
        view.findViewById<ShareActionButton>(ViewIds.ivSina).setOnClickListener(this)
        if (PackageUtil.isPackageInstalled(activity, PackageUtil.QQ_PACKAGE_NAME)) {
            view.findViewById<ShareActionButton>(ViewIds.ivQQ).show()
        }
        if (PackageUtil.isPackageInstalled(activity, PackageUtil.WECHAT_PACKAGE_NAME)) {
            view.findViewById<ShareActionButton>(ViewIds.ivWechat).show()
        }

        val ivMore = ViewFinder.findView<ShareActionButton>(this, R.id.ivMore)
        val ivCopy = ViewFinder.findView<ShareActionButton>(this, R.id.ivCopy)
        val ivDownload = ViewFinder.findView<ShareActionButton>(this, R.id.ivDownload)

        ivMore?.setOnClickListener(this)
        ivCopy?.setOnClickListener(this)
        ivDownload?.setOnClickListener(this)
    }

    /**
     * Row for other locales. It uses its own "Os" ids for more, copy and download, which
     * handleShare matches alongside the Chinese-row ids.
     */
    private fun setupOsShareButtons() {
        gifView = ViewFinder.findView(this, R.id.gifView)
        shareScrollView = view.findViewById(ViewIds.hsShareOS)

        view.findViewById<HorizontalScrollView>(ViewIds.hsShareOS).show()
        view.findViewById<HorizontalScrollView>(ViewIds.hsShareZH).hide()

        view.findViewById<ShareActionButton>(ViewIds.ivMessenger).setOnClickListener(this)
        view.findViewById<ShareActionButton>(ViewIds.ivTwitter).setOnClickListener(this)
        if (PackageUtil.isPackageInstalled(activity, PackageUtil.MESSENGER_PACKAGE_NAME)) {
            view.findViewById<ShareActionButton>(ViewIds.ivMessenger).show()
        }

        val ivMore = ViewFinder.findView<ShareActionButton>(this, R.id.ivMoreOs)
        val ivCopy = ViewFinder.findView<ShareActionButton>(this, R.id.ivCopyOs)
        val ivDownload = ViewFinder.findView<ShareActionButton>(this, R.id.ivDownloadOs)

        ivMore?.setOnClickListener(this)
        ivCopy?.setOnClickListener(this)
        ivDownload?.setOnClickListener(this)
    }

    fun setRenderer(renderer: QmojiRenderer) {
        puppetRenderer = renderer
    }

    /**
     * Must be called before the view is created, because initView reads both fields through
     * loadPreview.
     */
    fun setSticker(stickerInfo: StickerInfo, pathThumbnail: String) {
        this.stickerInfo = stickerInfo
        thumbnailPath = pathThumbnail
    }

    override fun onClick(v: View?) = onShareClicked(v)

    /**
     * Stops the button's loading state first, so the button is free again even though the share
     * itself may still run asynchronously. Each branch reports the same event twice: the smaller
     * sticker map goes to UM and the full map goes to TOUTIAO. Share branches add a "platform"
     * entry to both maps. The control must be a ShareActionButton, or the cast throws.
     */
    private fun handleShare(filePath: String?, control: View?) {
        activity?.run {
            hideLoading(control as ShareActionButton)

            sharePath = filePath

            val paramsStickerGif = buildStickerParams(false)
            val paramsFull = buildFullParams()
            when (control.id) {
                R.id.ivCopy, R.id.ivCopyOs -> {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // A FileProvider content URI is put on the clipboard rather than a raw path,
                    // so other apps can read the file through the content resolver.
                    val uri = FileProvider.getUriForFile(this, LmConstants.QMOJI_FILEPROVIDER_AUTHORITY, File(sharePath))
                    clipboard.primaryClip = ClipData.newUri(contentResolver, "URI", uri)
                    val str = getString(R.string.str_already_copy)
                    showToast(this@PreviewGifDialogFragment, str)

                    ReportManager.instance.report("click_sticker_store_page_sticker_copy", paramsStickerGif, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_copy", paramsFull, ShareTarget.TOUTIAO)
                }

                R.id.ivDownload, R.id.ivDownloadOs -> {
                    // The copy gets a fresh name under the camera folder, with the extension of
                    // the file shared. The media scan that follows makes it appear in gallery apps.
                    val suffix = sharePath?.substringAfterLast('.') ?: "gif"
                    // For example, ".../s-42_123.gif" gives suffix "gif", so the copy goes to
                    // "<camera dir>/<random name>.gif".
                    val toPath = LmConstants.PATH_CAMERA + "/" + IOUtils.getCharacterAndNumber() + "." + suffix
                    sharePath?.copyTo(toPath)
                    showToastRes(this@PreviewGifDialogFragment, R.string.str_gif_download_success)

                    ReportManager.instance.report("click_sticker_store_page_sticker_download", paramsStickerGif, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_download", paramsFull, ShareTarget.TOUTIAO)

                    MediaScanner(activity).scanFiles(activity, arrayOf(toPath), arrayOf(
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix),
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension("png")
                    ))
                }

                R.id.ivMessenger -> {
                    ShareHelper.shareTo(ShareHelper.typeMessenger, activity, sharePath)
                    paramsStickerGif["platform"] = "messenger"
                    paramsFull["platform"] = "messenger"
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsStickerGif, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsFull, ShareTarget.TOUTIAO)
                }
                // This branch builds a fresh sticker map for UM instead of reusing
                // paramsStickerGif; the full map still goes to TOUTIAO.
                R.id.ivMore, R.id.ivMoreOs -> {
                    ShareHelper.shareTo(ShareHelper.typeSystem, activity, sharePath)
                    val params = buildStickerParams(true)
                    params["platform"] = "more"
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", params, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsFull, ShareTarget.TOUTIAO)
                }
                R.id.ivQQ -> {
                    ShareHelper.shareTo(ShareHelper.typeQq, activity, sharePath)
                    paramsStickerGif["platform"] = "qq"
                    paramsFull["platform"] = "qq"
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsStickerGif, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsFull, ShareTarget.TOUTIAO)
                }
                R.id.ivSina -> {
                    ShareHelper.shareTo(ShareHelper.typeWeibo, activity, sharePath)
                    paramsStickerGif["platform"] = "weibo"
                    paramsFull["platform"] = "weibo"
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsStickerGif, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsFull, ShareTarget.TOUTIAO)
                }
                R.id.ivTwitter -> {
                    ShareHelper.shareTo(ShareHelper.typeTwitter, activity, sharePath)
                    paramsStickerGif["platform"] = "twitter"
                    paramsFull["platform"] = "twitter"
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsStickerGif, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsFull, ShareTarget.TOUTIAO)
                }
                R.id.ivWechat -> {
                    // The WeChat share happens only once Glide has decoded the file into
                    // bitmapTarget. That target reads the sharePath assigned at the top of this
                    // method.
                    loadThumbnail(activity, sharePath!!)
                    paramsStickerGif["platform"] = "wechat"
                    paramsFull["platform"] = "wechat"
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsStickerGif, ShareTarget.UM)
                    ReportManager.instance.report("click_sticker_store_page_sticker_share", paramsFull, ShareTarget.TOUTIAO)
                }
            }
        }
    }

    /**
     * Each call builds a new preview path and stores it as the view's tag. A finished render is
     * shown and cached only if its path still equals the tag, so a result from an older render is
     * dropped. For example, if the first call tags ".../p-42_100.gif" and a later call tags
     * ".../p-42_200.gif", a late callback carrying the first path changes nothing.
     */
    private fun loadPreview() {
        val sticker = stickerInfo
        val previewPath = sticker?.stringID?.let { // 每次都是新的
            buildPreviewPath(it)
        }
        gifView?.tag = previewPath

        // 先显示已保存的静态图
        thumbnailPath?.run { gifView?.loadImageSkipMemory(this) }

        // load gif from db
        val exist = RealmHelper.queryFirst(PreviewData(), PreviewDataQuery(sticker))
        if (exist != null) {
            Log.i(TAG, "preview data exist")
            exist.path?.run { gifView?.loadImage(this) }
        } else {
            // The spinner started here also blocks share clicks, because onShareClicked checks
            // isAnimating. Every callback below stops it again.
            view.findViewById<PointProgressView>(ViewIds.previewLoadingView).startAnimation()

            Log.i(TAG, "@preview data not exist, start load...")
            puppetRenderer?.run {
                val saveCallback = object : QmojiRenderer.SaveCallback {
                    override fun onPngSaved(path: String?) {
                        view?.findViewById<PointProgressView>(ViewIds.previewLoadingView)?.stopAnimation()
                    }

                    override fun onGifSaved(path: String?) {
                        view?.findViewById<PointProgressView>(ViewIds.previewLoadingView)?.stopAnimation()
                        Log.i(TAG, "@preview data load succ")
                        // Besides the tag check, this also skips a null path, so only a successful
                        // render of the current request is shown and written to PreviewData.
                        if (path != null && gifView?.tag == path) {
                            gifView?.loadImage(path)
                            sticker?.stringID?.let { id ->
                                RealmHelper.save(PreviewData(id, path))
                            }
                        }
                    }

                    override fun onSaveFailed() {
                        view?.findViewById<PointProgressView>(ViewIds.previewLoadingView)?.stopAnimation()
                    }
                }
                // The preview renders as a square of previewSize pixels on each side, not at the
                // sticker's output size.
                saveGif(previewSize, previewSize, QmojiPaths.fps,
                        0xFFFFFFFFL, previewPath, stickerInfo?.getSpinePathList(), saveCallback)
            } ?: view.findViewById<PointProgressView>(ViewIds.previewLoadingView).stopAnimation()
        }
        Log.i(TAG, "create preview sticker name ${sticker?.name} sticker id ${sticker?.id} preview path ${exist?.path}")
    }

    // GIF stickers are rendered (or taken from the cache) before sharing, static ones share the thumbnail
    private fun onShareClicked(control: View?) {
        // A missing loading view counts as not animating, through the ?: false.
        if (sharing || view.findViewById<PointProgressView>(ViewIds.previewLoadingView)?.isAnimating() ?: false) {
            return
        }

        val sticker = stickerInfo
        showLoading(control as ShareActionButton)
        // Non-GIF stickers, and a null sticker, skip rendering and share the thumbnail path as is.
        if (sticker != null && sticker.isGIF) {
            // load gif from db
            val exist = RealmHelper.queryFirst(ShareData(), ShareDataQuery(sticker))
            if (exist != null) {
                Log.i(TAG, "share data exist")
                handleShare(exist.path, control)
            } else {
                Log.i(TAG, "@share data not exist, start load...")
                puppetRenderer?.run {
                    val saveCallback = object : QmojiRenderer.SaveCallback {
                        override fun onPngSaved(path: String?) {
                            sharing = false
                        }

                        // On success the file is first recorded in ShareData, so the next click on
                        // this sticker reuses it, and then shared. A null path only releases the
                        // button.
                        override fun onGifSaved(path: String?) {
                            path?.run {
                                Log.i(TAG, "@share data load succ")
                                RealmHelper.save(ShareData(sticker.stringID, this))
                                handleShare(this, control)
                            } ?: hideLoading(control)
                        }

                        override fun onSaveFailed() {
                            hideLoading(control)
                        }
                    }

                    saveGif(sticker.outputwidth, sticker.outputheight, QmojiPaths.fps,
                            0xFFFFFF00L, buildSharePath(sticker.stringID), stickerInfo?.getSpinePathList(), saveCallback)
                } ?: hideLoading(control)
            }
            Log.i(TAG, "create share sticker name ${sticker.name} sticker id ${sticker.id} share path is ${exist?.path}")
        } else {
            handleShare(thumbnailPath, control)
        }
    }

    /**
     * Always paired with hideLoading: the button's animation and the sharing flag change together.
     */
    private fun showLoading(control: ShareActionButton) {
        control.startLoading()
        sharing = true
    }

    private fun hideLoading(control: ShareActionButton) {
        control.stopLoading()
        sharing = false
    }

    /**
     * Builds the detailed map sent to TOUTIAO. It holds the avatar's gender, sticker name and each
     * feature id from QmSettings, with ids turned to strings and "category" sent as an empty
     * string.
     */
    private fun buildFullParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["category"] = ""
        params["gender"] = if (QmSettings.isBoyGender) "male" else "female"
        params["stickerName"] = QmSettings.stickerName

        params["face"] = QmSettings.faceId.toString()
        params["skin_color"] = QmSettings.skinColorId
        params["hair_color"] = QmSettings.hairColorId
        params["hair"] = QmSettings.hairId.toString()
        params["brow"] = QmSettings.browId.toString()
        params["eye"] = QmSettings.eyeId.toString()
        params["mouth"] = QmSettings.mouthId.toString()
        params["glass"] = QmSettings.glassId.toString()
        params["hat"] = QmSettings.hatId.toString()
        params["bodilyform"] = QmSettings.bodilyForm
        params["brow"] = QmSettings.browId.toString()
        params["rouge"] = QmSettings.rougeId.toString()

        return params
    }

    /**
     * Builds the smaller map sent to UM. It leaves out category, colours and mouth.
     */
    private fun buildStickerParams(moreGif: Boolean): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["gender"] = if (QmSettings.isBoyGender) "male" else "female"
        params["stickerName"] = QmSettings.stickerName

        params["face"] = QmSettings.faceId.toString()
        params["hair"] = QmSettings.hairId.toString()
        params["eye"] = QmSettings.eyeId.toString()
        params["brow"] = QmSettings.browId.toString()
        params["glass"] = QmSettings.glassId.toString()
        params["hat"] = QmSettings.hatId.toString()
        params["bodilyform"] = QmSettings.bodilyForm
        params["rouge"] = QmSettings.rougeId.toString()

        return params
    }

    /**
     * Decodes the file as a Bitmap off the caller's path. The result arrives later in
     * bitmapTarget, which does the actual share.
     */
    private fun loadThumbnail(activity: Activity, path: String) {
        Glide.with(activity)
                .asBitmap()
                .load(path)
                .into(bitmapTarget)
    }

    /**
     * A function object that RealmHelper.queryFirst applies to narrow the query to rows whose "id"
     * equals the sticker's stringID. A null sticker makes it match on a null id.
     */
    private class PreviewDataQuery(private val info: StickerInfo?) : (RealmQuery<PreviewData>) -> Unit {
        override fun invoke(query: RealmQuery<PreviewData>) {
            query.equalTo("id", info?.stringID)
        }
    }

    /**
     * Same as PreviewDataQuery but for share rows. It takes a non-null sticker, because
     * onShareClicked only queries after checking the sticker.
     */
    private class ShareDataQuery(private val info: StickerInfo) : (RealmQuery<ShareData>) -> Unit {
        override fun invoke(query: RealmQuery<ShareData>) {
            query.equalTo("id", info.stringID)
        }
    }

    companion object {
        private val TAG = "PreviewGifDialogFrag"
        /**
         * The three keys below name the Bundle entries that onSaveInstanceState writes and
         * restoreState reads; both must use the same key.
         */
        private val shareFileKey = "share_file_path"
        private val pngPathKey = "current_item_png_path"
        private val entityKey = "current_item_entity"
        private val wxThumbBitmapKey = "wx_thumb_bitmap"
        /**
         * 128 converted with toPx. It is computed once, when the companion object is first used.
         */
        private val previewSize = 128.toPx().toInt()

        /**
         * The result has the form "<gif dir>/p-<id>_<nanoTime><gif suffix>". For
         * example, id "42" gives ".../p-42_123456789<suffix>". Every call yields a different name,
         * so renders never overwrite each other.
         */
        fun buildPreviewPath(stickerId: String): String {
            return "${QmojiPaths.gifPath}/p-${stickerId}_${System.nanoTime()}${QmojiPaths.gifSuffix}"
        }

        /**
         * Same shape as buildPreviewPath but with an "s-" prefix. For example, id "42" gives
         * ".../s-42_<nanoTime><suffix>", so share renders and preview renders never share a name.
         */
        fun buildSharePath(stickerId: String): String {
            return "${QmojiPaths.gifPath}/s-${stickerId}_${System.nanoTime()}${QmojiPaths.gifSuffix}"
        }
    }

    /**
     * Returns quietly when there is no manager or it is destroyed. Any exception thrown by the
     * base show is caught and printed, so the dialog just does not appear instead of crashing the
     * caller.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        if (manager == null || manager.isDestroyed) {
            return
        }

        try {
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
