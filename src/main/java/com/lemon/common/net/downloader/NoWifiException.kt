package com.lemon.common.net.downloader

/**
 * 在非wifi下，且要求下载必须在wifi下进行时
 */
class NoWifiException(url: String, reason: String?) : DownloadException(url, reason)
