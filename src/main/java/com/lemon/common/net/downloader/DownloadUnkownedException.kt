/*
 * Download failure that keeps an arbitrary causing exception.
 */
package com.lemon.common.net.downloader

class DownloadUnkownedException(url: String, reason: String?, val exception: Exception) :
    DownloadException(url, reason)
