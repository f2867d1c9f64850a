/*
 * Builds the app's storage paths from the sdcard root, the module's app name and the package name,
 * and hands out sticker directories per bodily form. Plain paths are computed once, when the
 * companion is first used. The lazy paths run makeDir on their first read and keep the string form
 * of its result.
 */
package com.lemon.common.constant

import android.os.Environment
import com.lemon.common.ModuleCommon
import com.lemon.common.extension.exists
import com.lemon.common.extension.makeDir
import com.lemon.common.util.IOUtils

class LmConstants {
    companion object {
        var PACKAGE_NAME = "com.lemon.qmoji"
            private set
        var QMOJI_FILEPROVIDER_AUTHORITY = "$PACKAGE_NAME.provider"
            private set
        var CHANNEL = "Release"

        val PATH_SDCARD = IOUtils.getSdcardPath()

        val PATH_APP = PATH_SDCARD + "/lemon/" + ModuleCommon.appName
        val PATH_HTTP_CACHE = "$PATH_APP/http"
        val PATH_VOLATILE = "$PATH_APP/volatile"
        val PATH_DOWNLOAD_CAHCE = "$PATH_APP/download_cache"
        val PATH_LOG = "$PATH_APP/log"
        /**
         * Lazy so that PATH_DCIM, declared below, is already set when this is first read.
         */
        val PATH_CAMERA by lazy { "${"$PATH_DCIM/Camera".makeDir()}" }
        val PATH_DCIM = "$PATH_SDCARD/${Environment.DIRECTORY_DCIM}"

        private val PATH_PRIVATE_FILES = "$PATH_SDCARD/Android/data/$PACKAGE_NAME/files"
        val PATH_SOURCE by lazy { "${"$PATH_PRIVATE_FILES/source".makeDir()}" }
        private val PATH_STICKERS by lazy { "${"$PATH_PRIVATE_FILES/stickers".makeDir()}" }
        val PATH_STICKERS_CACHE_DIR by lazy { "${"$PATH_PRIVATE_FILES/stickers_cache".makeDir()}" }

        /**
         * For bodilyForm "cat" this gives "<stickers>/cat/items". Reading PATH_STICKERS here also
         * runs its lazy makeDir on the first call.
         */
        fun getStickerItemsPath(bodilyForm: String): String {
            val path = "$PATH_STICKERS/$bodilyForm/items"
            if(!path.exists()){
                path.makeDir()
            }
            return path
        }

        fun getStickerSharePath(bodilyForm: String): String {
            val path = "$PATH_STICKERS/$bodilyForm/shared"
            if(!path.exists()){
                path.makeDir()
            }
            return path
        }
    }
}
