package com.lemon.qmoji.activity.market

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import com.lemon.common.constant.LmConstants
import com.lemon.common.util.IOUtils
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.market.MarketTesting.openMarket
import com.lemon.qmoji.activity.market.MarketTesting.savedBoy
import com.lemon.qmoji.activity.market.MarketTesting.syncStickers
import com.lemon.qmoji.activity.market.MarketTesting.waitFor
import com.lemon.qmoji.app2.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.response.emotion.DownloadStatus
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.server.QmojiStubServer
import com.lemon.ui.views.EmptyRecyclerView
import com.lemon.ui.views.RetryView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmojiMarketTest {

    @Before
    fun setUp() {
        QmojiStubServer.failIds.clear()
        QmojiStubServer.failList = false
        savedBoy()
    }

    private fun png(id: Long, name: String) = File("${QmojiPaths.pngPath}/${name}_$id${QmojiPaths.pngSuffix}")

    private fun list(market: EmojiMarketActivity) = market.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket)

    @Test
    fun syncedStickersAreListedDownloadedUnzippedAndRendered() {
        syncStickers()
        val market = openMarket()
        val boyNormal = SyncSourceManager.queryStickerList("male", "normal")
        assertEquals(listOf("laugh", "wave", "hello"), boyNormal.map { it.name!!.substringAfterLast('_') })

        waitFor("the rendered stickers") { boyNormal.all { png(it.id, it.name!!).exists() } }
        assertEquals(3, list(market).adapter!!.itemCount)
        val laugh = SyncSourceManager.queryStickerById(boyNormal[0].id)!!
        assertEquals(DownloadStatus.SUCC.status, laugh.downloadStatus)
        assertTrue(File(laugh.pathEn, "pack.rc").exists())
        assertTrue(laugh.sharedpac!!.all { File(LmConstants.getStickerSharePath("normal"), "${it.id}_1/${it.name}/pack.rc").exists() })
        // the default outfit and the cover were applied on the first frame
        assertTrue(QmSettings.clothId != 0)
    }

    @Test
    fun aFailedDownloadShowsRetryAndRetryTriesAgain() {
        syncStickers()
        val hello = SyncSourceManager.queryStickerList("male", "normal").first { it.name!!.endsWith("hello") }
        QmojiStubServer.failIds.add(hello.id)
        val market = openMarket()
        val item = { list(market).getChildAt(2) } // laugh, wave, hello in rank order
        waitFor("the retry button") { item().findViewById<RetryView>(R.id.btnRetry).visibility == View.VISIBLE }
        assertEquals(DownloadStatus.FAIL.status, SyncSourceManager.queryStickerById(hello.id)!!.downloadStatus)

        QmojiStubServer.failIds.clear()
        item().findViewById<RetryView>(R.id.btnRetry).performClick()
        waitFor("the retried sticker") { png(hello.id, hello.name!!).exists() }
        assertEquals(View.GONE, item().findViewById<RetryView>(R.id.btnRetry).visibility)
    }

    @Test
    fun anEmptyListShowsTheReloadViewWhoseButtonResyncs() {
        QmojiStubServer.failList = true
        val market = openMarket()
        val reload = market.findViewById<ReloadView>(R.id.reloadView)
        waitFor("the reload view") { reload.visibility == View.VISIBLE }

        QmojiStubServer.failList = false
        reload.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor("the synced list") { list(market).adapter!!.itemCount > 0 }
        assertEquals(View.GONE, reload.visibility)
        assertEquals(3, list(market).adapter!!.itemCount)
    }

    @Test
    fun aHigherCvWithAnHttpUrlDownloadsTheApk() {
        QmSettings.clothId = 1
        val apk = File(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk")
        QmSettings.upgradeNewCv = 7
        QmSettings.upgradeDownUrl = QmojiStubServer.baseUrl + "/res/upgrade/7.apk"
        Robolectric.buildActivity(EmojiMarketActivity::class.java).setup()
        waitFor("the apk") { apk.length() > 0 }
        assertEquals(7, QmSettings.upgradeOldCv)
    }

    @Test
    fun theInstallPromptShowsOnlyForAMatchingMd5() {
        val apk = File(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk")
        apk.parentFile.mkdirs()
        apk.writeText("apk")
        QmSettings.clothId = 1
        QmSettings.upgradeTitle = "New version"
        QmSettings.apkmd5 = "0"
        Robolectric.buildActivity(EmojiMarketActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())

        QmSettings.apkmd5 = IOUtils.fileToMD5(apk.path)
        Robolectric.buildActivity(EmojiMarketActivity::class.java).setup()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        assertFalse(prompt.getButton(DialogInterface.BUTTON_POSITIVE).text.isEmpty())
    }
}
