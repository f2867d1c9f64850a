/*
 * Copies a stream chunk by chunk and reports the running byte total to block; neither stream is
 * closed.
 */
package com.lemon.common.extension

import java.io.InputStream
import java.io.OutputStream

/**
 * InputStream拡張関数
 *
 * ----------------------------------------------------------------------------------------------------
 */

inline fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE, block: (Long) -> Unit): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
        // Runs after the next read, so an empty stream never calls block; reads of 8192 and 2048
        // report 8192, then 10240.
        block.invoke(bytesCopied)
    }
    return bytesCopied
}
