/*
 * Sealed base of the download failures: an IOException that keeps the URL and reason.
 */
package com.lemon.common.net.downloader

import java.io.IOException

sealed class DownloadException(val url: String, val reason: String?) : IOException(reason)
