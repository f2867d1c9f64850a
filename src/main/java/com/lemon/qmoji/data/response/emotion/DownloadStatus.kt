package com.lemon.qmoji.data.response.emotion

/**
 * A pack's download state as stored in downloadStatus; 0 is a pack never downloaded.
 */
enum class DownloadStatus(val status: Int) {
    DOWNLOADING(1),
    SUCC(2),
    FAIL(3)
}
