/*
 * Loads one sticker and its shared pacs. If the sticker needs downloading, it fetches the archive
 * for the device language and unzips it, then downloads and unzips each shared pac that is still
 * missing. The outcome goes to callbacks set up by the constructor block. run is the entry point;
 * downloadSticker handles the sticker and loadSharedPacs handles the pacs. Any exception thrown
 * while unzipping or loading pacs becomes a failure. The download status on the sticker and on
 * each pac moves from DOWNLOADING to SUCC or FAIL as each step ends. Each instance builds its own
 * DownloadManager over the sticker cache directory.
 */
package com.lemon.qmoji.activity.market.loader

import com.lemon.common.constant.LmConstants
import com.lemon.common.extension.deleteFile
import com.lemon.common.net.downloader.DownloadManager
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.activity.market.ResultCallbacks
import com.lemon.qmoji.app.QmApplication
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.response.emotion.DownloadStatus
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.tencent.mars.xlog.Log

class StickerLoadRunnable constructor(
    private val stickerInfo: StickerInfo,
    block: ResultCallbacks<StickerInfo, StickerInfo>.() -> Unit
) : Runnable {

    companion object {
        var TAG: String = "StickerRunnable"
        private var TIMEOUT_CONNECT: Long = 5000
        private var TIMEOUT_READ: Long = 20000
        private var MAX_TRY_COUNT: Int = 3
        private var USER_AGENT_SUFFIX: String = "@QmojiStickerLoader"
    }

    private val downloader: DownloadManager
    private var callback = ResultCallbacks<StickerInfo, StickerInfo>()

    /**
     * Sets the downloader's timeouts, retry count and user-agent suffix from the companion values.
     * It then runs the caller's block on a fresh ResultCallbacks, so the handlers the block
     * registers replace the placeholder in callback.
     */
    init {
        downloader = DownloadManager(LmConstants.PATH_STICKERS_CACHE_DIR).apply {
            connectTimeout = TIMEOUT_CONNECT
            readTimeout = TIMEOUT_READ
            maxTryCount = MAX_TRY_COUNT
            // Appends the suffix to the downloader's existing agent instead of replacing it.
            agent += USER_AGENT_SUFFIX
        }
        val callbacks = ResultCallbacks<StickerInfo, StickerInfo>()
        callbacks.block()
        callback = callbacks
    }

    override fun run() {

        // A sticker that is already present reports success at once, with no status change and no
        // network access.
        if (!stickerInfo.needDownload()) {
            callback.notifySuccess(stickerInfo)
            return
        }

        downloadSticker()
    }

    private fun downloadSticker() {

        // The language check picks both the archive name suffix and the file field used to build
        // the URL.
        val zh = DeviceUtils.isZH(QmApplication.contextHolder.context)

        val postfix = if (zh) ".dat" else "_en.dat"
        val packageName = stickerInfo.ver.toString() + postfix
        val savePath = LmConstants.getStickerItemsPath(stickerInfo.bodilyform!!)
        // For id 12 and ver 3, this is <savePath>/12_3.dat on a Chinese device and
        // <savePath>/12_3_en.dat otherwise. bodilyform must be non-null, or the !! throws before
        // the status changes.
        val zipFilePath = "$savePath/${stickerInfo.id}_$packageName"

        stickerInfo.updateDownloadStatus(DownloadStatus.DOWNLOADING)

        val fileName = if (zh) stickerInfo.file else stickerInfo.fileEn
        val stickerUrl = QmSettings.stickerUrlPrefix + fileName

        Log.i(TAG, "load->start download sticker id :${stickerInfo.id}, url:$stickerUrl")
        val succeed: Boolean = downloader.downloadSync(stickerUrl, zipFilePath, true)
        if (succeed) {
            Log.i(TAG, "load->onDownloadSuccess, start unzip ${stickerInfo.name}${Thread.currentThread().id}")
            // The sticker is extracted into the same folder that holds the downloaded archive, and
            // on this path the archive itself is not deleted.
            val tarUnZipDir = LmConstants.getStickerItemsPath(stickerInfo.bodilyform!!)
            // The sticker is unzipped before its shared pacs are fetched. If a pac then fails, the
            // extracted sticker stays on disk while its status becomes FAIL. An archive that
            // cannot be unzipped fails the load too.
            val isLoadSharedSuc: Boolean = try {
                StickerUnzipper.unzipSticker(stickerInfo, tarUnZipDir, zipFilePath)
                loadSharedPacs(stickerInfo)
            } catch (e: Exception) {
                false
            }
            if (isLoadSharedSuc) {
                stickerInfo.updateDownloadStatus(DownloadStatus.SUCC)
                Log.i(TAG, "load->sticker and shared pac load success!${stickerInfo.name}${Thread.currentThread().id}")
                callback.notifySuccess(stickerInfo)
            } else {
                // Here the failure callback runs before the status becomes FAIL, whereas the
                // download-failure path below sets FAIL first.
                callback.notifyFailure(stickerInfo)
                stickerInfo.updateDownloadStatus(DownloadStatus.FAIL)
                Log.e(TAG, "load->sticker and shared pac load failed!${stickerInfo.name}${Thread.currentThread().id}")
            }
        } else {
            Log.e(TAG, "load->onDownloadFailure ${stickerInfo.name}${Thread.currentThread().id}")
            // Removes whatever partial archive the failed download left behind.
            zipFilePath.deleteFile()
            stickerInfo.updateDownloadStatus(DownloadStatus.FAIL)
            callback.notifyFailure(stickerInfo)
        }
    }

    private fun loadSharedPacs(stickerInfo: StickerInfo): Boolean {

        val listSharedPaths: MutableList<String> = ArrayList()
        // The filter logs every pac, including the ones it drops because they are already present.
        val sharedPacs = stickerInfo.sharedpac?.filter {
            Log.i(TAG, "loadAllSharedPac->stickerId: ${stickerInfo.id} shared pac: ${it.id} ${it.name}  isNeedDownload = ${it.isNeedDownload()}")
            it.isNeedDownload()
        }
        // No list, or an empty list after filtering, means every shared pac is already present,
        // and that counts as success.
        if (sharedPacs.isNullOrEmpty()) {
            Log.i(TAG, "loadAllSharedPac-> stickerId: ${stickerInfo.id} all pac has downloaded.")
            return true
        }

        // A failed pac does not stop the loop: each remaining pac is still tried, and any failure
        // makes the whole result false.
        var chunkHasError = false
        for (sharedPac in sharedPacs) {
            // For pac id 7 and ver 2, this is 7_2.dat. Unlike the sticker, pac archives have no
            // language suffix and always use file for the URL.
            val packageName = sharedPac.id.toString() + "_" + sharedPac.ver + ".dat"

            val savePath = LmConstants.getStickerSharePath(sharedPac.bodilyform!!)
            val tarZipFilePath = "$savePath/$packageName"
            sharedPac.updateDownloadStatus(DownloadStatus.DOWNLOADING)
            val fileName = sharedPac.file
            val stickerUrl = QmSettings.stickerUrlPrefix + fileName

            Log.i(TAG, "loadAllSharedPac->start download shared sticker pac id :${sharedPac.id}, url:$stickerUrl")
            val succeed: Boolean = downloader.downloadSync(stickerUrl, tarZipFilePath, true)
            if (succeed) {
                Log.e(TAG, "loadAllSharedPac-> download succ " + sharedPac.id + " - " + sharedPac.name)
                val tarUnZipDir = LmConstants.getStickerSharePath(sharedPac.bodilyform!!)
                // An exception here escapes loadSharedPacs to the caller's catch. Later pacs are
                // then not tried, and this pac keeps its DOWNLOADING status.
                val unzipFilePath: String =
                    StickerUnzipper.unzipSharedPac(sharedPac, tarUnZipDir, tarZipFilePath)
                listSharedPaths.add(unzipFilePath)
                sharedPac.updateDownloadStatus(DownloadStatus.SUCC)
            } else {
                Log.e(TAG, "loadAllSharedPac-> download fail" + sharedPac.id + " - " + sharedPac.name)
                tarZipFilePath.deleteFile()
                sharedPac.updateDownloadStatus(DownloadStatus.FAIL)

                chunkHasError = true
            }
        }
        return !chunkHasError
    }
}
