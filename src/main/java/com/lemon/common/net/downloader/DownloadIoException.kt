/*
 * Download failure that wraps the IOException that caused it.
 */
package com.lemon.common.net.downloader

import java.io.IOException

class DownloadIoException(url: String, reason: String?, val ioException: IOException) :
    DownloadException(url, reason)
