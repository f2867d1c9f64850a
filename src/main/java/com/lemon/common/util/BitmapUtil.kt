/*
 * Bitmap helpers: centerSquareCrop scales and crops an image, and saveBmpToFile compresses a
 * bitmap in memory at full quality and writes the bytes to a file, returning whether the write
 * succeeded.
 */
package com.lemon.common.util

import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class BitmapUtil {
    companion object {
        private val TAG = "BitmapUtil"
        fun getTAG(): String = TAG

        /**
         * Scales the bitmap, then crops a horizontally centered region starting at the given vertical offset.
         */
        fun centerSquareCrop(self: Bitmap?, scale: Float, crop: Float, offset: Float): Bitmap? {
            var result: Bitmap? = null
            if (self != null) {
                var thumbnail: Bitmap? = null
                try {
                    // Example: a 200x100 source with scale 0.5 gives 100x50; crop 0.8 then gives
                    // an 80x40 region at x (100-80)/2 = 10 and y 50*offset. Any failure, such as a
                    // region past the edge when offset plus crop exceeds 1 or a zero size, falls
                    // back to returning the unscaled source.
                    thumbnail = Bitmap.createScaledBitmap(self, (self.width * scale).toInt(), (self.height * scale).toInt(), true)
                    val cw = thumbnail.width * crop
                    val ch = thumbnail.height * crop
                    result = Bitmap.createBitmap(thumbnail, ((thumbnail.width - cw) / 2).toInt(), (thumbnail.height * offset).toInt(), cw.toInt(), ch.toInt())
                    saveBmpToFile(result, File("/storage/emulated/0/Android/data/com.lemon.qmoji/files/source/storage/m/tmp.png"))
                } catch (e: Exception) {
                    result = self
                } finally {
                    // createScaledBitmap can hand back the source itself when the size is
                    // unchanged, so this check keeps the caller's bitmap from being recycled.
                    if (thumbnail !== self) thumbnail?.recycle()
                }
            }
            return result
        }

        /**
         * 存储图片到本地目录.
         */
        fun saveBmpToFile(bmp: Bitmap?, file: File): Boolean {
            return saveBmpToFile(bmp, file, Bitmap.CompressFormat.JPEG)
        }

        /**
         * A null bitmap or file logs an error and returns false without touching the disk.
         */
        fun saveBmpToFile(bmp: Bitmap?, file: File? , format: Bitmap.CompressFormat): Boolean {
            var result = false
            // 首先保存图片
            if (bmp != null && file != null) {
                // 新建一个byte数组输出流
                val baos = ByteArrayOutputStream()
                // 将bitmap压缩成字节数组输出流
                bmp.compress(format, 100, baos)
                // 将字节数组输出流的数据写入字节数组中
                val byteArray = baos.toByteArray()

                result = writeToFile(byteArray, file)
            } else {
                Log.e(TAG, "bmp or file is null")
            }
            return result
        }

        /**
         * 写文件.
         */
        private fun writeToFile(data: ByteArray, file: File?): Boolean {
            try {
                // use closes the stream even when writing fails; a missing parent directory makes
                // the constructor throw, which also yields false.
                FileOutputStream(file!!).use {
                    it.write(data)
                    it.flush()
                }
            } catch (e: IOException) {
                if (file == null) {
                    Log.e(TAG, "save file error for file is null", e)
                } else {
                    Log.e(TAG, "save file error:" + file.absolutePath, e)
                }
                return false
            }
            return true
        }
    }
}
