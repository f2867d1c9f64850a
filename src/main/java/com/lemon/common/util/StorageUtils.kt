/*
 * Supplies storage locations and names: a download cache directory created lazily, timestamp-based
 * file names, and temporary files marked for deletion when the JVM exits. dateVolatileFile feeds
 * dateFileName into volatileFile, so each read creates a new file.
 */
package com.lemon.common.util

import com.lemon.common.constant.LmConstants
import com.lemon.common.extension.makeDir
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 文件存储相关
 *
 */
object StorageUtils {


    /*************************************** 路径 *****************************************/

    /**
     * 默认下载缓存路径
     */
    val defaultDownloadCacheDir: File by lazy {
        // Runs on first access only; later reads reuse the same File.
        makeDir(LmConstants.PATH_DOWNLOAD_CAHCE)
    }

    /**
     * 生成yyyyMMddHHmmssSS 格式的文件名
     */
    val dateFileName: String get()  {
        // SS prints milliseconds with at least two digits, so name length varies, and reads within
        // the same millisecond return equal names.
        return SimpleDateFormat("yyyyMMddHHmmssSS", Locale.US).format(Date(System.currentTimeMillis()))
    }

    /**
     * 在系统临时目录内，生成前缀为tmp、后缀为[fileName]的临时文件，程序退出时删除
     */
    @Throws(IOException::class)
    fun volatileFile(fileName: String): File {
        // fileName becomes the suffix after a generated unique part.
        val tmpFile = File.createTempFile("tmp", fileName)
        tmpFile.deleteOnExit()
        return tmpFile
    }

    /**
     * 生成一个yyyyMMddHHmmssSS格式名称的临时文件
     */
    val dateVolatileFile: File
        @Throws(IOException::class)
        get() = volatileFile(dateFileName)

}
