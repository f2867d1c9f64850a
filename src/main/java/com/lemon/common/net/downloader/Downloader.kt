package com.lemon.common.net.downloader

import com.lemon.common.net.ICancelable
import com.lemon.common.util.StorageUtils

/**
 *
 * Description : 简单的下载器
 * in Kotlin
 *
 */

/**
 * 默认的下载器
 */
val defaultDownloadManager = DownloadManager(StorageUtils.defaultDownloadCacheDir.absolutePath)
    .apply {
        connectTimeout = 20 * 1000
        readTimeout = 60 * 1000
        maxTryCount = 3
        // Appends to the existing agent rather than replacing it.
        agent += "@DefaultDownloadManager"
    }

/**
 * 下载
 * @param url 下载地址
 * @param savePath 下载路径
 * @param resume 是否断点续传
 * @param downloadManager 下载器, 拥有一些基础配置属性, 默认为[defaultDownloadManager]
 * @param block 回调回调配置
 * @return 可取消的任务
 */
fun download(url: String, savePath: String, resume: Boolean = false,
             downloadManager: DownloadManager = defaultDownloadManager,
             block: DownloadConfig.() -> Unit): ICancelable {
    val downloadConfig = DownloadConfig()
    // The block runs before the download starts, so every callback it sets is in place for the
    // first event.
    block.invoke(downloadConfig)
    return downloadManager.download(url, savePath, resume, downloadConfig)
}
