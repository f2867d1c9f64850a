/*
 * Download failure that also records an HTTP status code.
 */
package com.lemon.common.net.downloader

class DownloadHttpException(url: String, reason: String?, val code: Int) :
        DownloadException(url, reason)
