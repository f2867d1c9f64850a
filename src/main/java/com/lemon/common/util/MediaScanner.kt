/*
 * Requests media scans for files. Below KitKat it sends a scan broadcast. Otherwise it connects a
 * MediaScannerConnection, scans each path with its MIME type once connected, and disconnects after
 * one completion per path. Pending paths, types and the completion count live in fields between
 * these callbacks.
 */
package com.lemon.common.util

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build

class MediaScanner(context: Context) : MediaScannerConnection.MediaScannerConnectionClient {

    private var mediaScanConn: MediaScannerConnection? = null
    private var filePaths: Array<String>? = null
    private var mimeTypes: Array<String>? = null
    private var scanTimes = 0

    init {
        mediaScanConn = MediaScannerConnection(context, this)
    }

    // Scan the specified files,
    // and the mimeType parameter is an array of file MIME types
    fun scanFiles(context: Context, filePaths: Array<String>, mimeTypes: Array<String>) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {  // SDK < KITKAT
            // On this path only filePaths[0] is broadcast; the other paths and mimeTypes go
            // unused.
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePaths[0]))
            context.sendBroadcast(intent)
        } else {// SDK >= KITKAT
            this.filePaths = filePaths
            this.mimeTypes = mimeTypes

            mediaScanConn!!.connect()
        }
    }


    override fun onMediaScannerConnected() {
        // mimeTypes must be at least as long as filePaths, since index i is read from both.
        for (i in 0 until filePaths!!.size) {
            mediaScanConn!!.scanFile(
                    filePaths!![i],
                    mimeTypes!![i])
        }
    }


    override fun onScanCompleted(path: String, uri: Uri?) {
        scanTimes++
        if (scanTimes == filePaths!!.size) {
            mediaScanConn!!.disconnect()
            scanTimes = 0
            filePaths = null
            mimeTypes = null
        }
    }
}
