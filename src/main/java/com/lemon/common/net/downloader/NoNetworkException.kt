package com.lemon.common.net.downloader

/**
 * 在网络不可用的情况下
 */
class NoNetworkException(url: String, reason: String?) : DownloadException(url, reason)
