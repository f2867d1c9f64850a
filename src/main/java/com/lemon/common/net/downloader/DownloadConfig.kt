/*
 * Turns the download listener callbacks into optional Kotlin lambdas. success, failure and
 * progress each store a block, and each listener callback runs its stored block or does nothing if
 * none was set. Setting a block again keeps only the latest one, and failure accepts a plain
 * Exception handler because every DownloadException is one.
 */
package com.lemon.common.net.downloader

/**
 *
 * Description : 将Java下载[DownloadManager.DownloadListener]转为DSL形式以能成功
 * in Kotlin
 *
 */
class DownloadConfig : DownloadManager.DownloadListener {
    var successBlock:(() -> Unit)? = null
    var failureBlock:((exception: DownloadException)-> Unit)? = null
    var progressBlock:((downloaded: Long, total: Long)-> Unit)? = null
    override fun onProgressChanged(downloaded: Long, total: Long) {
        progressBlock?.invoke(downloaded, total)
    }

    override fun onDownloadFailure(e: DownloadException) {
        failureBlock?.invoke(e)
    }

    override fun onDownloadSuccess() {
        successBlock?.invoke()
    }

    fun success(block: () -> Unit) {
        this.successBlock = block
    }

    fun failure(block: (exception: Exception) -> Unit) {
        this.failureBlock = block
    }

    fun progress(block: (downloaded: Long, total: Long) -> Unit) {
        this.progressBlock = block
    }
}
