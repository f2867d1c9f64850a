/*
 * Extracts downloaded sticker and shared pac archives into per-version folders, stores the
 * resulting path on the info object and returns it. Both public functions first delete any
 * existing target folder and throw IllegalStateException if that fails. They then call extractZip,
 * which writes the archive's entries under that folder.
 */
package com.lemon.qmoji.activity.market.loader

import com.lemon.common.extension.exists
import com.lemon.common.extension.makeDir
import com.lemon.common.extension.makeFile
import com.lemon.common.extension.removeDir
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.app.QmApplication
import com.lemon.qmoji.data.response.emotion.SharedPacInfo
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.tencent.mars.xlog.Log
import java.io.File
import java.util.ArrayList
import java.util.zip.ZipFile

class StickerUnzipper {

    companion object {
        var TAG: String = "StickerUnzipper"

        fun unzipSticker(stickerInfo: StickerInfo, tarUnZipDir: String, srcZipFilePath: String): String {

            val isZH = DeviceUtils.isZH(QmApplication.contextHolder.context)

            // For id 12 and ver 3, this is <dir>/12_3 on a Chinese device and <dir>/12_3_en
            // otherwise, so both language builds can exist side by side.
            val path = "${tarUnZipDir}/${stickerInfo.id}_${stickerInfo.ver}${if (isZH) "" else "_en"}"
            if (path.exists() && !path.removeDir()) {
                throw IllegalStateException("remove directory failed:$path")
            }
            extractZip(srcZipFilePath, path)

            // The recorded path assumes the archive holds a top-level entry named after the
            // sticker; the code does not check this.
            val unzippedStickerPath = "$path/${stickerInfo.name}"

            stickerInfo.savePath(unzippedStickerPath, isZH)
            Log.i(TAG, "unzipSticker success-> id:${stickerInfo.id} path:$unzippedStickerPath")
            return unzippedStickerPath
        }

        fun unzipSharedPac(sharedPacInfo: SharedPacInfo, tarUnZipDir: String, srcZipFilePath: String): String {
            // Shared pacs use id_ver with no language suffix, for example 7_2.
            val sharedPath = "${sharedPacInfo.id}_${sharedPacInfo.ver}"
            val path = "${tarUnZipDir}/$sharedPath"
            if (path.exists() && !path.removeDir()) {
                throw IllegalStateException("remove directory failed:$path")
            }
            extractZip(srcZipFilePath, path)

            val unzippedSharedPacPath = "$path/${sharedPacInfo.name}"
            sharedPacInfo.savePath(unzippedSharedPacPath)
            Log.i(TAG, "unzipSharedPac success-> id:${sharedPacInfo.id} path:$unzippedSharedPacPath")
            return unzippedSharedPacPath
        }

        private fun extractZip(srcZipFilePath: String, unzipPath: String): String {

            // 压缩包里所有文件路径列表
            val listFiles = ArrayList<String>()

            // Opening the archive throws if the file is missing or is not a valid zip, and the
            // exception propagates to the caller.
            val zipFile = ZipFile(srcZipFilePath)

            zipFile.use {
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // skip entries whose names would resolve outside the target directory
                    if (!File(unzipPath, entry.name).canonicalPath.startsWith(File(unzipPath).canonicalPath + File.separator)) {
                        continue
                    }
                    listFiles.add(unzipPath + File.separator + entry.name)
                    // A directory entry only creates its folder. A file entry is created and then
                    // filled by streaming the entry's bytes into it, and both streams are closed
                    // after each copy.
                    if (entry.isDirectory) {
                        (unzipPath + File.separator + entry.name).makeDir()
                    } else {
                        val outputFile: File = (unzipPath + File.separator + entry.name).makeFile()
                        outputFile.outputStream().buffered().use { output ->
                            zipFile.getInputStream(entry).buffered().use { input ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            }
            // Returns the target folder unchanged, and the public callers ignore it.
            return unzipPath
        }
    }
}
