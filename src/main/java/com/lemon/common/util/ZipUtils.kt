/*
 * Unzips an archive, given as a zip file path or a ZipInputStream, into destDir on a background
 * worker, then reports the extracted paths or the error on the UI thread. Each call builds a
 * BlockCallback from the caller's block and runs the extraction through doAsync on the shared
 * executor. catchBlock then passes the returned list to success or the exception to fail.
 */
package com.lemon.common.util

import com.lemon.common.extension.makeDir
import com.lemon.common.extension.makeFile
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ZipUtils private constructor(){
    companion object {
        /**
         * With zero core threads, at most one thread and an unbounded queue, unzip jobs run one at
         * a time in the order they are submitted. The idle thread ends after 30 seconds.
         */
        private val thread: ExecutorService by lazy {
            ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,LinkedBlockingQueue());
        }

        /**
         * Returns at once. The ZipFile is closed by use whether the loop finishes or throws.
         */
        fun unzip(zipFile: String, destDir: String, keyword: CharSequence? = null, block: BlockCallback<List<String>, java.lang.Exception>.() -> Unit) {
            val callback = BlockCallback<List<String>, java.lang.Exception>().also(block)
            doAsync(null,thread){
                catchBlock({
                    val result = mutableListOf<String>()
                    val file = ZipFile(zipFile)
                    file.use {
                    for (entries in file.entries()){
                        // A null or blank keyword keeps every entry. Because contains ignores
                        // case, the keyword "png" keeps a file named "Logo.PNG".
                        if (!keyword.isNullOrBlank()) {
                            val fileName = IOUtils.getFileName(entries.name)
                            if (!fileName.contains(keyword,true)) continue
                        }
                        // With destDir "/data/out", the entry "../x.txt" resolves to
                        // "/data/x.txt". That path lacks the "/data/out/" prefix, so the whole job
                        // aborts. Any entries already written stay on disk.
                        val filePath = destDir + File.separator + entries.name
                        // 防止条目路径跳出目标目录
                        if (!File(filePath).canonicalPath.startsWith(File(destDir).canonicalPath + File.separator)) {
                            throw SecurityException("Illegal zip entry: " + entries.name)
                        }
                        // Paths are recorded before anything is written, so directories appear in
                        // the result too.
                        result.add(filePath)
                        if (entries.isDirectory){//是文件夹不需要写流
                            filePath.makeDir()
                        }else{//是文件
                            val unzippedFile = filePath.makeFile()
                            // Both streams are buffered and closed by use.
                            unzippedFile.outputStream().buffered().use {
                                file.getInputStream(entries).buffered().use { input ->
                                    input.copyTo(it)
                                }

                            }
                        }
                    }
                    }
                    result
                }) {
                    onSuccess { uiThread {
                        callback.success(it)
                    }}
                    onFailure {  uiThread { callback.fail(it)}  }
                }
            }
        }

        /**
         * Reads entries in stream order. zipInputStream is not closed here.
         */
        fun unzip(zipInputStream: ZipInputStream, oldRes:File, destDir: String, keyword: CharSequence? = null, block: BlockCallback<List<String>, java.lang.Exception>.() -> Unit) {
            val callback = BlockCallback<List<String>, java.lang.Exception>().also(block)
            doAsync(null,thread){
                catchBlock({
                    // oldRes is deleted before any entry is read, so it is gone even if extraction
                    // fails later.
                    IOUtils.recursionDeleteFile(oldRes)
                    val result = mutableListOf<String>()
                    while (true){
                        // nextEntry returns null after the last entry. It also skips any unread
                        // bytes of an entry that was filtered out.
                        val entry = zipInputStream.nextEntry?:break
                        if (!keyword.isNullOrBlank()){
                            val fileName = IOUtils.getFileName(entry.name)
                            if (!fileName.contains(keyword,true)) continue
                        }
                        val filePath = destDir + File.separator + entry.name
                        // 防止条目路径跳出目标目录
                        if (!File(filePath).canonicalPath.startsWith(File(destDir).canonicalPath + File.separator)) {
                            throw SecurityException("Illegal zip entry: " + entry.name)
                        }
                        result.add(filePath)
                        if (entry.isDirectory){//是文件夹不需要写流
                            filePath.makeDir()
                        }else{//是文件
                            filePath.makeFile()
                            FileOutputStream(filePath).use { fileChosenStream ->
                            // 创建一个数据缓冲区
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            // 从 zipInputStream 中读取字节并写入 fileChosenStream（即实际解压缩文件）
                            var length = zipInputStream.read(buffer)
                            // read returns -1 at the end of the current entry, not the whole
                            // archive, so each file gets only its own bytes.
                            while (length !=-1){
                                fileChosenStream.write(buffer, 0 , length)
                                length = zipInputStream.read(buffer)
                            }
                            }
                        }
                    }
                    result
                }) {
                    onSuccess { uiThread {
                        callback.success(it)
                    }}
                    onFailure {  uiThread { callback.fail(it)}  }
                }
            }
        }
    }
}
