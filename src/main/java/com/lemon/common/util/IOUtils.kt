/*
 * Groups stateless file and storage helpers for an Android app: checking free space, splitting
 * paths into folder, name and extension, hashing files with MD5, copying and deleting files and
 * directory trees, launching an APK install, and registering images with MediaStore. Path helpers
 * split on the '/' held in the separator field. createFile relies on mkdirs, so the parent
 * directory exists before a File object is returned. scanFileToMediaStore runs
 * insertImageMediaToSysDB and a media-scan broadcast on a background thread through Anko's
 * doAsync. Several methods report failure by returning false or null and logging, instead of
 * throwing.
 */
package com.lemon.common.util

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import com.lemon.common.constant.LmConstants
import com.lemon.common.extension.exists
import org.jetbrains.anko.doAsync
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

object IOUtils {

    private var TAG = "IOUtils"

    /**
     * Threshold in bytes (50 * 1024 * 1024 = 52,428,800). Both external storage and the app's
     * internal files directory must meet or exceed it for checkSDcardSpaceAvailble to return true.
     */
    private var WARNING_LEFT_SPACE_SIZE = 50 * 1024 * 1024 // 存储空间小于50M时为不可用状态

    private var separator = '/'

    /**
     * Returns true only when external storage and context.filesDir each have at least
     * WARNING_LEFT_SPACE_SIZE usable bytes. The external check runs first, so the internal
     * directory is queried only if it passes. Total sizes are read only for the log line.
     */
    fun checkSDcardSpaceAvailble(context: Context): Boolean {
        var hasSpace = false
        var sdcardFreeSpace: Long
        var sdcardTotalSpace: Long

        val sdcardDirectory = Environment.getExternalStorageDirectory()
        sdcardFreeSpace = sdcardDirectory.usableSpace
        sdcardTotalSpace = sdcardDirectory.totalSpace
        if (sdcardFreeSpace >= WARNING_LEFT_SPACE_SIZE) {
            val dataDirectory = context.filesDir
            val dataFreeSpace = dataDirectory.usableSpace
            val dataTotalSpace = dataDirectory.totalSpace
            if (dataFreeSpace >= WARNING_LEFT_SPACE_SIZE) {
                val stringSDFreeSpace = Formatter.formatFileSize(context, sdcardFreeSpace)
                val stringSDTotalSpace = Formatter.formatFileSize(context, sdcardTotalSpace)
                val stringDataFreeSpace = Formatter.formatFileSize(context, dataFreeSpace)
                val stringDataTotalSpace = Formatter.formatFileSize(context, dataTotalSpace)

                Log.i(TAG, "sdcard space status->Free: "
                        + stringSDFreeSpace + " Total：" + stringSDTotalSpace
                        + "， /data/data space status->Free: "
                        + stringDataFreeSpace + " Total：" + stringDataTotalSpace)
                hasSpace = true
            }
        }

        return hasSpace
    }

    /**
     * Returns the external storage root as a string when its state is MEDIA_MOUNTED, otherwise an
     * empty string, which callers must handle before building paths on it.
     */
    fun getSdcardPath(): String {
        var sdDir: File? = null
        val sdCardExist = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED   //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory()
        }//获取跟目录
        return if (sdDir != null) sdDir.toString() else ""
    }

    /**
     * 获取完整路径中的文件名(含后缀名)
     * @param filePath
     * @return 完整路径中的文件名(含后缀名)
     */
    fun getFileName(filePath: String): String {
        // Takes everything after the last '/'. For example, "a/b.txt" gives "b.txt", a path with
        // no '/' comes back unchanged, and a trailing slash such as "a/" gives an empty string.
        val separatorIndex = filePath.lastIndexOf(separator)
        if (separatorIndex < 0) {
            return filePath
        } else {
            return filePath.substring(separatorIndex+1, filePath.length )
        }
    }

    /**
     * 获取完整路径中的文件夹
     * @param filePath
     * @return 完整路径中的文件夹
     */
    fun getFileFolder(filePath: String): String {
        val len = filePath.length
        // Keeps everything before the last '/'. For example, "a/b/c.txt" gives "a/b", input with
        // no '/' is returned whole, and "/x" gives an empty string.
        val fileNameIndex = filePath.lastIndexOf(separator)

        if (fileNameIndex == -1) {
            return filePath
        } else {
            return filePath.substring(0, fileNameIndex)
        }
    }

    /**
     * 获得日期时间与随机数拼接的字符串
     * @return 日期时间与随机数拼接的字符串
     */
    @SuppressLint("SimpleDateFormat")
    fun getCharacterAndNumber(): String {
        var rs = ""
        val df = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)// 设置日期格式
        val date = Date(System.currentTimeMillis())
        // The Random is seeded with the same millisecond clock as the date. nextInt(1000000)
        // appends 0 to 999999 with no zero padding, so the result is 14 date digits followed by 1
        // to 6 random digits.
        val r = Random(System.currentTimeMillis())
        rs = df.format(date) + r.nextInt(1000000)
        return rs
    }

    //安装apk
    fun installApk(context: Context, file: File) {
        val intent = Intent()
        //执行动作
        intent.action = Intent.ACTION_VIEW
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //执行的数据类型
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive")
        } else {
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val contentUri = FileProvider.getUriForFile(context, LmConstants.QMOJI_FILEPROVIDER_AUTHORITY, file)
            intent.setDataAndType(contentUri,
                    "application/vnd.android.package-archive")
        }

        context.startActivity(intent)
    }

    /**
     * Streams the file through an MD5 digest in 5 MiB chunks and returns the 32-character
     * lowercase hex string. Any exception, such as a missing file, yields null. The stream is
     * closed in finally, and close errors are ignored.
     */
    fun fileToMD5(filePath: String): String? {
        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(filePath)
            val buffer = ByteArray(5 * 1024 * 1024)
            var numRead = 0
            var md5Str: String? = null
            val md5 = MessageDigest.getInstance("MD5")
            // read returns -1 at end of stream, which ends the loop. Only positive counts are fed
            // to the digest, so it receives real data alone.
            while (numRead != -1) {
                numRead = inputStream!!.read(buffer)
                if (numRead > 0) {
                    md5.update(buffer, 0, numRead)
                }
            }
            val bytes = md5.digest()
            md5Str = convertHashToString(bytes)
            return md5Str
        } catch (e: Exception) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream!!.close()
                } catch (e: Exception) {
                }

            }
        }
        return null
    }

    /**
     * Turns each byte into two hex digits. Masking with 0xff gives 0..255, adding 256 forces a
     * three-digit hex value, and dropping its first char keeps any leading zero, e.g. 0x0a -> 10 +
     * 256 = 266 = "10a" -> "0a".
     */
    private fun convertHashToString(md5Bytes: ByteArray): String {
        var returnVal = ""
        for (i in 0 until md5Bytes.size) {
            returnVal += Integer.toString((md5Bytes[i].toInt() and 0xff) + 256, 16)
                    .substring(1)
        }
        return returnVal.toLowerCase()
    }

    /**
     * 递归删除文件/文件夹
     * @param file
     */
    fun recursionDeleteFile(file: File) {
        // A plain file is deleted directly. A directory is emptied depth-first before it deletes
        // itself, because File.delete only removes empty directories. Delete results are not
        // checked, and the method returns nothing.
        if (file.isFile()) {
            file.delete()
            return
        }

        if (file.exists() && file.isDirectory()) {
            val files = file.listFiles()
            // listFiles returns null when the directory cannot be listed. Both that case and an
            // empty listing go straight to deleting the directory.
            if (files == null || files.size == 0) {
                file.delete()
                return
            }
            for (i in files.indices) {
                recursionDeleteFile(files[i])
            }
            file.delete()
        }
    }

    /**
     * 添加nomedia文件，使目录不会被扫描到，且会在预览文件中消失
     */
    fun makeNoMediaFile(path: String): Boolean {
        // createFile first ensures that path exists as a directory; a null result means it could
        // not be made.
        val noMediaFile = createFile(path, ".nomedia")
        if (noMediaFile != null) {
            try {
                // createNewFile returns false when .nomedia already exists. That is only logged,
                // so the method still returns true; only an IOException yields false.
                if (!noMediaFile.createNewFile()) {
                    Log.e(TAG, "create nomedia failed")
                }
            } catch (e: IOException) {
                Log.e(TAG, "create nomedia failed", e)
                return false
            }

        }
        return noMediaFile != null
    }

    /**
     * 根据目录路径和文件名，创建File对象
     * @param filedir
     * @param filename
     */
    fun createFile(filedir:String?, filename:String?):File? {
        var file: File? = null
        // Returns null when either argument is null, or when filedir cannot be created or exists
        // as a non-directory. Nothing is created on disk for the file; only the File object
        // pointing at filedir/filename is built.
        if (filedir != null && filename != null) {
            if (!mkdirs(filedir)) {
                Log.e(TAG, "create parent directory failed, "+filedir)
            } else {
                file = File(filedir+"/"+filename)
            }
        }
        return file
    }

    /**
     * 根据路径创建目录
     * @param dir
     */
    fun mkdirs(dir:String):Boolean {
        val file = File(dir)
        // An existing path counts as success only if it is a directory, so a regular file at dir
        // makes this false. Otherwise mkdirs creates every missing parent.
        if (file.exists()) {
            return file.isDirectory()
        } else {
            return file.mkdirs()
        }
    }

    /**
     * 将源文件的内容拷贝到目标文件
     * @param source
     * @param dest
     */
    fun copyFile(source:File, dest:File):Boolean{
        var inStream: InputStream? = null
        var outStream: OutputStream? = null
        var hasCopied = false

        try {
            inStream = FileInputStream(source)
            // FileOutputStream creates dest or truncates an existing one before any bytes are
            // copied.
            outStream = FileOutputStream(dest)

            // Copies in 1 KiB chunks until read returns -1 at end of the source.
            val buff = ByteArray(1024 * 1)
            var len = inStream!!.read(buff)
            while (len > 0) {
                outStream!!.write(buff, 0, len)
                len = inStream!!.read(buff)
            }
            // Set only after the last write, so a copy interrupted by an IOException reports
            // false, and dest may hold the bytes written so far.
            hasCopied = true
        } catch (e: IOException) {
            Log.e(TAG, e.message)
        } finally {
            safeClose(inStream)
            safeClose(outStream)
            // Returning from finally makes hasCopied the result after both streams are closed.
            // Exceptions other than IOException are dropped and reported as false too. safeClose
            // accepts the null stream left when opening failed.
            return hasCopied
        }
    }

    /**
     * 安全弱关闭数据流
     * @param closeable
     */
    fun safeClose(closeable: Closeable?): Boolean {
        // A null closeable counts as success; only an IOException from close makes the result
        // false.
        if (closeable != null) {
            try {
                closeable.close()
            } catch (ex: IOException) {
                return false
            }

        }
        return true
    }

    /**
     * A null context is logged and ignored. Otherwise the MediaStore insert and the
     * ACTION_MEDIA_SCANNER_SCAN_FILE broadcast for the file Uri run off the calling thread, with
     * the insert first.
     */
    fun scanFileToMediaStore(context: Context?, filePath: String) {
        if (context == null) {
            Log.e(TAG, "scanFileToMediaSotre context is null")
            return
        }
        doAsync {
            val cr = context.contentResolver
            IOUtils.insertImageMediaToSysDB(cr, filePath)

            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            scanIntent.data = Uri.fromFile(File(filePath))
            context.sendBroadcast(scanIntent)
        }
    }

    /**
     * Add a file(Image) to MediaStore.Image.
     *
     * @param cr
     *            ContentResolver
     * @param path
     *            filename or path
     * @see MediaStore.Images.Media.DATA
     */
    @SuppressLint("InlinedApi")
    fun insertImageMediaToSysDB(cr: ContentResolver, path: String) {
        // The MIME type is "image/" plus the extension as written. For example, "a/b.png" gives
        // image/png, and "a/b" falls back to image/jpg. Insert failures are caught and only
        // logged.
        val filename = getFileNameFromPath(path)
        var ext: String? = getExtensionName(path)
        if (TextUtils.isEmpty(ext)) {
            ext = "jpg"
        }
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, filename)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/$ext")
        values.put(MediaStore.Images.Media.DATA, path)
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

        try {
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            Log.e(TAG, "failed to inser image:" + path + " to mediastore!")
        }

    }

    fun getExtensionName(filename: String): String? {
        if (!TextUtils.isEmpty(filename)) {
            val dot = filename.lastIndexOf('.')
            // The dot must come after the last '/' and before the final char. So "dir.v1/file" and
            // "name." both give null, while "a/b.tar.gz" gives "gz".
            if (dot > filename.lastIndexOf(separator) && dot < filename.length - 1) {
                return filename.substring(dot + 1)
            }
        }
        return null
    }

    fun getFileNameFromPath(filePath: String): String {
        if (TextUtils.isEmpty(filePath)) {
            return filePath
        } else {
            val sep = filePath.lastIndexOf('/')
            // lastIndexOf is always below length when found, so any path containing '/' returns
            // the part after the last one, and a path ending in '/' returns an empty string.
            if (sep > -1 && sep < filePath.length) {
                return filePath.substring(sep + 1)
            }
            return filePath
        }
    }

    /**
     * Deletes children first, recursing into subdirectories, and deletes dirPath itself only when
     * every child was removed. One failure makes the result false and leaves the directory in
     * place. When exists(dirPath) is false, it returns true without touching anything.
     */
    fun removeDirectory(dirPath: String): Boolean {
        var hasError = false
        if (exists(dirPath)) {
            val dir = File(dirPath)
            val fileList = dir.listFiles()
            // A null listing skips the loop and goes straight to deleting dirPath.
            if (fileList != null) {
                fileList.indices.forEach {

                    val file = fileList[it]
                    var deleted = true

                    if (file.isDirectory) {
                        deleted = removeDirectory(file.absolutePath)
                    } else {
                        deleted = file.delete()
                    }
                    if (!deleted) {
                        hasError = true
                        Log.e(TAG, "delete file failed: " + file.path)
                    }
                }
            }

            if (!hasError) {
                val result = IOUtils.safeDeleteFile(File(dirPath))
                return result
            }
            return false
        }
        return true
    }

    /**
     * Deletes only the regular files directly inside dirPath and leaves subdirectories and their
     * contents. Returns false if any file delete failed, and true when exists(dirPath) is false.
     */
    fun removeListFiles(dirPath: String): Boolean {
        var deleted = true
        if (exists(dirPath)) {
            val dir = File(dirPath)
            val fileList = dir.listFiles()
            if (fileList != null) {
                fileList.indices.forEach {

                    val file = fileList[it]

                    if (file.isFile && !file.delete()) {
                        deleted = false
                        Log.e(TAG, "delete file failed: " + file.path)
                    }
                }
            }
        }

        return deleted
    }

    /**
     * A null file counts as deleted. Otherwise the result is File.delete, which is false for a
     * missing file or a non-empty directory.
     */
    fun safeDeleteFile(file:File?):Boolean {
        if (file != null) {
            return file.delete()
        }
        return true
    }

    /**
     * Builds path/lemon_<millis>.jpg, so two calls in the same millisecond produce the same name.
     */
    fun createFileName(path:String):String{
        return path + "/lemon_" + System.currentTimeMillis() + ".jpg"
    }

    /**
     * Compares only the language code of the configuration's locale with "zh", so every Chinese
     * region and script variant returns true.
     */
    fun isZh(context: Context): Boolean {
        val locale = context.getResources().configuration.locale
        val language = locale.language
        if (language == "zh")
            return true
        else
            return false
    }
}
