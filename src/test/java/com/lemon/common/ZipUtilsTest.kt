/*
 * Tests the asynchronous unzip helper on small archives built in a temp folder. Every entry is
 * extracted under 'out' unless a keyword narrows them, an entry whose path leaves the target is
 * refused with no file written, and the archive's file handle is released afterwards. Every
 * archive is written to the same in.zip, and each entry's content is its own name, so the
 * extracted text shows which entry it came from.
 */
package com.lemon.common

import android.os.Looper
import com.lemon.common.util.ZipUtils
import com.lemon.qmoji.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(AppTestRunner::class)
class ZipUtilsTest {
    private val dir = Files.createTempDirectory("zip").toFile()

    /**
     * Overwrites in.zip on each call; writing each name as its own content lets a read-back
     * identify the entry.
     */
    private fun zip(vararg entries: String) = File(dir, "in.zip").apply {
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { out.putNextEntry(ZipEntry(it)); out.write(it.toByteArray()); out.closeEntry() }
        }
    }

    /** Unzips and waits for the callback, which comes on the main thread. */
    private fun unzip(file: File, keyword: String?): Pair<List<String>?, Exception?> {
        var result: Pair<List<String>?, Exception?>? = null
        ZipUtils.unzip(file.path, File(dir, "out").path, keyword) {
            onSuccess { result = it to null }
            onFailure { result = null to it }
        }
        // The callback is posted to the main looper, which Robolectric runs only when idled, so
        // the loop alternates a short sleep for the background work with idling the looper until
        // one of the two callbacks has set result.
        while (result == null) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    @Test
    fun entriesAreWrittenAndTheKeywordFilters() {
        val (all, _) = unzip(zip("a/skeleton.json", "a/pack.rc", "b/thumb.png"), null)
        assertEquals(3, all!!.size)
        assertEquals("a/pack.rc", File(dir, "out/a/pack.rc").readText())

        val (some, _) = unzip(zip("x/PACK.rc", "x/skeleton.json"), "pack")
        // The keyword 'pack' matched 'PACK.rc', so the filter ignores case, and the list holds
        // full output paths rather than entry names.
        assertEquals(listOf(File(dir, "out/x/PACK.rc").path), some)
        assertFalse(File(dir, "out/x/skeleton.json").exists())
    }

    @Test
    fun anEntryEscapingTheTargetIsRefused() {
        // '../escape.txt' would resolve to dir/escape.txt, one level above out.
        val (files, error) = unzip(zip("../escape.txt"), null)
        assertEquals(null, files)
        assertTrue(error is SecurityException)
        assertFalse(File(dir, "escape.txt").exists())
    }

    @Test
    fun theZipFileIsClosedOnceUnzipped() {
        val zip = zip("a/skeleton.json")
        unzip(zip, null)
        // On Linux, /proc/self/fd lists this process's open descriptors as links to their files;
        // runCatching skips any link that cannot be read.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }
        assertFalse(open.any { it == zip.toPath().toAbsolutePath() })
    }
}
