/*
 * Treats the receiver String as a file path and wraps java.io.File operations on it. The @JvmName
 * top-level versions take the path as a parameter and get distinct JVM names, because each
 * extension compiles to the same static signature.
 */
package com.lemon.common.extension

import com.lemon.common.util.IOUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * String拡張関数
 *
 * ------------------------------------------------------------------------------------------------
 */

fun String.deleteFile() {
    File(this).delete()
}

@JvmName("deleteFilePath") fun deleteFile(path: String) = path.deleteFile()

fun String.makeFile(): File {
    val file = File(this)
    // Creates missing parent directories only; the file itself is not created.
    file.parentFile?.mkdirs()
    return file
}

fun String.exists() = File(this).exists()

@JvmName("existsPath") fun exists(path: String) = path.exists()

fun String.fileSize() = File(this).length()

fun String.makeDir() = File(this).apply {
    mkdirs()
}

@JvmName("makeDirPath") fun makeDir(path: String) = path.makeDir()

fun String.copyTo(dst: String) {
    // Overwrites an existing destination after creating its parent directories.
    File(this).copyTo(dst.makeFile(), true)
}

fun String.copyTo(dst: File) {
    File(this).copyTo(dst, true)
}

fun String.outputStream(): OutputStream {
    val file = File(this)
    // Parent directories are not created here, unlike makeFile.
    if (!file.exists()) file.createNewFile()
    return file.outputStream()
}

fun String.outputBufferedStream(bufferSize: Int = DEFAULT_BUFFER_SIZE): OutputStream {
    val file = File(this)
    if (!file.exists()) file.createNewFile()
    val stream = file.outputStream()
    // A FileOutputStream is never a BufferedOutputStream, so this branch always wraps it.
    return if (stream is BufferedOutputStream) stream else BufferedOutputStream(stream, bufferSize)
}

fun String.inputStream(): InputStream = File(this).inputStream()

fun String.inputBufferedStream(bufferSize: Int = DEFAULT_BUFFER_SIZE): InputStream {
    val file = File(this)
    val stream = file.inputStream()
    return if(stream is BufferedInputStream) stream else BufferedInputStream(stream, bufferSize)
}

fun String.removeDir(): Boolean = IOUtils.removeDirectory(this)

fun String.removeListFiles(): Boolean = IOUtils.removeListFiles(this)
