/*
 * Download failure carrying the exception that caused it, besides URL and reason.
 */
package com.lemon.common.net.downloader

class DownloadCopyException(url: String, reason: String?, val exception: Exception) :
    DownloadException(url, reason)
