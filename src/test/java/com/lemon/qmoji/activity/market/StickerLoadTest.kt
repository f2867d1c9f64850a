/*
 * Drives the market's sticker loader on the calling thread against the stub server and checks what
 * it leaves on disk, in the database and in the server's request log. Each test starts from an
 * empty failure list, a saved boy figure and a synced sticker list. It then picks the male
 * normal-form sticker that has two shared packs. load runs StickerLoadRunnable directly and turns
 * its success or failure callback into a Boolean.
 */
package com.lemon.qmoji.activity.market

import com.lemon.common.constant.LmConstants
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.activity.market.MarketTesting.savedBoy
import com.lemon.qmoji.activity.market.MarketTesting.syncStickers
import com.lemon.qmoji.activity.market.loader.StickerLoadRunnable
import com.lemon.qmoji.data.response.emotion.DownloadStatus
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.server.QmojiStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules of StickerLoadRunnable and StickerUnzipper, each run as the market's executor runs it. */
@RunWith(AppTestRunner::class)
class StickerLoadTest {

    @Before
    fun setUp() {
        // The failure ids live on the server object between tests, so they are cleared before each
        // one; otherwise a pack failed on purpose earlier would also fail here.
        QmojiStubServer.failIds.clear()
        savedBoy()
        syncStickers()
    }

    /** The boy's normal-form sticker with two shared packs. */
    private fun laugh() = SyncSourceManager.queryStickerList("male", "normal").first { it.sharedpac!!.size == 2 }

    /** Runs the load and answers true on success, false on failure. */
    private fun load(sticker: StickerInfo): Boolean {
        // If neither callback fires inside run, this stays null and the !! below throws instead of
        // giving a result, so the test relies on run calling back before it returns.
        var ok: Boolean? = null
        StickerLoadRunnable(sticker) {
            onSuccess { ok = true }
            onFailure { ok = false }
        }.run()
        return ok!!
    }

    private fun items(s: StickerInfo) = LmConstants.getStickerItemsPath(s.bodilyform!!)

    @Test
    fun archiveAndFolderNamesFollowTheLanguage() {
        val sticker = laugh()
        assertTrue(load(sticker))
        assertTrue(File(items(sticker), "${sticker.id}_1_en.dat").exists())
        // English archives carry an _en suffix, and their unpacked path is stored in pathEn; for
        // id 5 that is <items>/5_1_en/<name>.
        assertEquals("${items(sticker)}/${sticker.id}_1_en/${sticker.name}", SyncSourceManager.queryStickerById(sticker.id)!!.pathEn)
        assertTrue(QmojiStubServer.requests.contains("GET /res/sticker/${sticker.id}_1_en.zip"))

        // With Simplified Chinese qualifiers the loader takes the archive without the suffix and
        // stores the path field instead of pathEn.
        RuntimeEnvironment.setQualifiers("zh-rCN")
        val zh = laugh()
        assertTrue(load(zh))
        assertTrue(File(items(zh), "${zh.id}_1.dat").exists())
        assertEquals("${items(zh)}/${zh.id}_1/${zh.name}", SyncSourceManager.queryStickerById(zh.id)!!.path)
        assertTrue(File(zh.path, "pack.rc").readText().contains("\"lan\":\"zh\""))
    }

    @Test
    fun aFailedSharedPackMarksTheStickerFailed() {
        val sticker = laugh()
        // Index 1 is the second of the two shared packs, so only a shared pack fails, not the
        // sticker's own archive.
        QmojiStubServer.failIds.add(sticker.sharedpac!![1]!!.id)
        assertFalse(load(sticker))
        assertEquals(DownloadStatus.FAIL.status, SyncSourceManager.queryStickerById(sticker.id)!!.downloadStatus)
    }

    @Test
    fun aStickerWithNoSharedPackListLoads() {
        assertTrue(load(laugh().apply { sharedpac = null }))
    }

    @Test
    fun anArchiveThatDoesNotUnzipFailsTheLoad() {
        val sticker = laugh().apply { fileEn = "banner.png" } // the server answers with a PNG
        assertFalse(load(sticker))
        assertEquals(DownloadStatus.FAIL.status, SyncSourceManager.queryStickerById(sticker.id)!!.downloadStatus)
    }

    @Test
    fun anExistingStickerIsNotDownloadedAgain() {
        assertTrue(load(laugh()))
        // The request count after the first load; an equal count after the second load shows that
        // the files already on disk were reused with no download.
        val asked = QmojiStubServer.requests.size
        assertTrue(load(laugh()))
        assertEquals(asked, QmojiStubServer.requests.size)
    }
}
