/*
 * Tests the sticker market against QmojiStubServer. It covers the listing, download and render of
 * synced stickers, retry after a failed download, a late load result that arrives after its row
 * was rebound, the reload view for a failed list, banner links, and the upgrade apk and install
 * prompt. setUp resets the server's failure switches and stores a saved boy figure, so each test
 * starts from the male normal list. Waits go through MarketTesting.waitFor, which idles the main
 * looper so that background work posting to it can finish.
 */
package com.lemon.qmoji.activity.market

import android.content.DialogInterface
import android.os.Looper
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
import com.lemon.qmoji.activity.market.loader.StickerExecutor
import com.lemon.qmoji.activity.market.loader.StickerLoadRunnable
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.response.emotion.DownloadStatus
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.server.QmojiStubServer
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.create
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmojiMarketTest {

    @Before
    fun setUp() {
        QmojiStubServer.failIds.clear()
        QmojiStubServer.failList = false
        savedBoy()
    }

    /**
     * This is the rendered thumbnail: name, an underscore, id and the png suffix. Tests see that a
     * sticker rendered when this file exists.
     */
    private fun png(id: Long, name: String) = File("${QmojiPaths.pngPath}/${name}_$id${QmojiPaths.pngSuffix}")

    private fun list(market: EmojiMarketActivity) = market.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket)

    @Test
    fun syncedStickersAreListedDownloadedUnzippedAndRendered() {
        syncStickers()
        val market = openMarket()
        val boyNormal = SyncSourceManager.queryStickerList("male", "normal")
        // The names end in laugh, wave and hello in this order, and later tests rely on it for row
        // positions.
        assertEquals(listOf("laugh", "wave", "hello"), boyNormal.map { it.name!!.substringAfterLast('_') })

        // Waits on the files rather than the adapter, since rendering finishes after the rows are
        // bound.
        waitFor("the rendered stickers") { boyNormal.all { png(it.id, it.name!!).exists() } }
        assertEquals(3, list(market).adapter!!.itemCount)
        val laugh = SyncSourceManager.queryStickerById(boyNormal[0].id)!!
        assertEquals(DownloadStatus.SUCC.status, laugh.downloadStatus)
        assertTrue(File(laugh.pathEn, "pack.rc").exists())
        // Each shared pack is unzipped under the normal share path, in a folder of its id plus _1,
        // then its name.
        assertTrue(laugh.sharedpac!!.all { File(LmConstants.getStickerSharePath("normal"), "${it.id}_1/${it.name}/pack.rc").exists() })
        // the default outfit and the cover were applied on the first frame
        assertTrue(QmSettings.clothId != 0)
    }

    @Test
    fun aFailedDownloadShowsRetryAndRetryTriesAgain() {
        syncStickers()
        val hello = SyncSourceManager.queryStickerList("male", "normal").first { it.name!!.endsWith("hello") }
        // QmojiStubServer fails downloads for ids in failIds, so hello fails on its first try.
        QmojiStubServer.failIds.add(hello.id)
        val market = openMarket()
        // Reads the row through a lambda each time, because the view at index 2 can be rebound.
        val item = { list(market).getChildAt(2) } // laugh, wave, hello in rank order
        waitFor("the retry button") { item().findViewById<RetryView>(R.id.btnRetry).visibility == View.VISIBLE }
        // The failure is stored on the sticker's record as well as shown in the row.
        assertEquals(DownloadStatus.FAIL.status, SyncSourceManager.queryStickerById(hello.id)!!.downloadStatus)

        // Clearing failIds before the click lets the retried download succeed.
        QmojiStubServer.failIds.clear()
        item().findViewById<RetryView>(R.id.btnRetry).performClick()
        waitFor("the retried sticker") { png(hello.id, hello.name!!).exists() }
        assertEquals(View.GONE, item().findViewById<RetryView>(R.id.btnRetry).visibility)
    }

    @Test
    fun aRowReboundToAnotherStickerIgnoresTheLateResultOfItsFirst() {
        syncStickers()
        val ids = SyncSourceManager.queryStickerList("male", "normal").map { it.id }
        QmojiStubServer.failIds.add(ids[0])
        val list = list(openMarket())
        // Keeps laugh's retry view. After the rebind, this same view belongs to the row showing
        // hello.
        val retry = list.getChildAt(0).findViewById<RetryView>(R.id.btnRetry)
        waitFor("laugh's retry button") { retry.visibility == View.VISIBLE }
        waitFor("the other thumbnails") { list.childCount == 3 && ids.drop(1).all { png(it, SyncSourceManager.queryStickerById(it)!!.name!!).exists() } }
        val (wave, hello) = ids.drop(1).map { SyncSourceManager.queryStickerById(it)!! }
        val gate = CountDownLatch(1)
        var ran = false
        // Its onSuccess blocks on the gate and holds the executor, so laugh's retry queues behind
        // it.
        StickerExecutor.execute(StickerLoadRunnable(hello) { onSuccess { gate.await() } })
        retry.performClick() // laugh loads again behind the gate, and fails again
        // This load is queued after the retry, and its flag tells the test that laugh's second
        // load has been through.
        StickerExecutor.execute(StickerLoadRunnable(hello) { onSuccess { ran = true } })
        // meanwhile laugh's row is bound to hello, as a recycled row is
        list.itemAnimator = null
        (list.adapter as SelectableAdapter<String>).setData(listOf(hello, wave).map { create(png(it.id, it.name!!).path, it) })
        // The new data has two items, so there are two children once the rebind is laid out.
        waitFor("hello in laugh's row") { list.childCount == 2 }
        gate.countDown()
        waitFor("laugh's second load") { ran }
        // One more idle runs whatever the late result posted to the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // laugh's late failure must not show retry on a row that now shows hello.
        assertEquals(View.GONE, retry.visibility)
    }

    @Test
    fun aBannerLinkNothingOpensLeavesTheMarketOpen() {
        QmSettings.clothId = 1
        QmSettings.isSpringDoggySwitchOn = true
        QmSettings.isAutoShowDoggy = true
        QmSettings.bannerDeeplinkUrl = "qmoji://nowhere"
        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // unresolvable banner link tests how the market handles that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val market = Robolectric.buildActivity(EmojiMarketActivity::class.java).setup().get()
        market.findViewById<View>(R.id.bannerIV).performClick()
        assertFalse(market.isFinishing)
    }

    @Test
    fun aRetryRefusedAtOnceShowsTheErrorAgain() {
        // failList makes QmojiStubServer fail the sticker list request, which leaves the list
        // empty.
        QmojiStubServer.failList = true
        val reload = openMarket().findViewById<ReloadView>(R.id.reloadView)
        waitFor("the reload view") { reload.visibility == View.VISIBLE }
        QmSettings.lastUpdateEmotionTime = System.currentTimeMillis() // a sync a moment ago: the next is refused at once
        reload.findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals(View.VISIBLE, reload.findViewById<View>(R.id.rlNetError).visibility)
    }

    @Test
    fun anEmptyListShowsTheReloadViewWhoseButtonResyncs() {
        QmojiStubServer.failList = true
        val market = openMarket()
        val reload = market.findViewById<ReloadView>(R.id.reloadView)
        waitFor("the reload view") { reload.visibility == View.VISIBLE }

        QmojiStubServer.failList = false
        // With failList off, refresh syncs again and fills the list with the three stickers.
        reload.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor("the synced list") { list(market).adapter!!.itemCount > 0 }
        assertEquals(View.GONE, reload.visibility)
        assertEquals(3, list(market).adapter!!.itemCount)
    }

    @Test
    fun aHigherCvWithAnHttpUrlDownloadsTheApk() {
        QmSettings.clothId = 1
        val apk = File(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk")
        // A cv of 7 with an http URL on QmojiStubServer makes the market download the apk when it
        // starts.
        QmSettings.upgradeNewCv = 7
        QmSettings.upgradeDownUrl = QmojiStubServer.baseUrl + "/res/upgrade/7.apk"
        Robolectric.buildActivity(EmojiMarketActivity::class.java).setup()
        waitFor("the apk") { apk.length() > 0 }
        // After the download, the new cv is recorded as the old one.
        assertEquals(7, QmSettings.upgradeOldCv)
    }

    @Test
    fun theInstallPromptShowsOnlyForAMatchingMd5() {
        val apk = File(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk")
        apk.parentFile.mkdirs()
        // A small apk file whose md5 is compared with QmSettings.apkmd5.
        apk.writeText("apk")
        QmSettings.clothId = 1
        QmSettings.upgradeTitle = "New version"
        // An md5 that does not match the file must show no prompt.
        QmSettings.apkmd5 = "0"
        Robolectric.buildActivity(EmojiMarketActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())

        // With the file's real md5, a second market shows the install prompt with a labelled
        // positive button.
        QmSettings.apkmd5 = IOUtils.fileToMD5(apk.path)
        Robolectric.buildActivity(EmojiMarketActivity::class.java).setup()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        assertFalse(prompt.getButton(DialogInterface.BUTTON_POSITIVE).text.isEmpty())
    }
}
