/*
 * Download failure carrying a status code alongside the URL and reason.
 */
package com.lemon.common.net.downloader

class DownloadNoHttpBodyException(url: String, reason: String?, val code: Int) :
        DownloadException(url, reason)
