/*
 * Tests the sticker preview dialog and its share actions: saving a GIF into the camera folder,
 * copying a share uri, the system chooser, and the toast for an app that is not installed. It also
 * covers caching, recreation and double taps. setUp syncs the list from QmojiStubServer and opens
 * the market for a saved boy before each test. Tests see shares through the clipboard uri or the
 * chooser intent, and renders through ShadowQmoji.latest.savedFiles.
 */
package com.lemon.qmoji.activity.market

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.View
import com.helper.realm.RealmHelper
import com.lemon.common.constant.LmConstants
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.AppStart
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.market.MarketTesting.openMarket
import com.lemon.qmoji.activity.market.MarketTesting.savedBoy
import com.lemon.qmoji.activity.market.MarketTesting.syncStickers
import com.lemon.qmoji.activity.market.MarketTesting.waitFor
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.db.PreviewData
import com.lemon.qmoji.data.db.ShareData
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.engine.ShadowQmoji
import com.lemon.qmoji.server.QmojiStubServer
import com.lemon.ui.views.EmptyRecyclerView
import com.lemon.ui.views.PointProgressView
import com.lemon.ui.views.ShareActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewShareTest {

    private lateinit var market: EmojiMarketActivity

    @Before
    fun setUp() {
        QmojiStubServer.failIds.clear()
        savedBoy()
        syncStickers()
        market = openMarket()
    }

    /**
     * Picks a sticker from the male normal list by the end of its name.
     */
    private fun sticker(kind: String) = SyncSourceManager.queryStickerList("male", "normal").first { it.name!!.endsWith(kind) }

    private fun thumbnail(s: StickerInfo) = "${QmojiPaths.pngPath}/${s.name}_${s.id}${QmojiPaths.pngSuffix}"

    /** The preview dialog opened as a tap on the sticker opens it, once its preview has rendered. */
    private fun preview(s: StickerInfo): PreviewGifDialogFragment {
        waitFor("the thumbnail") { File(thumbnail(s)).exists() }
        // Calls the market's item click directly with the sticker, its thumbnail and its GIF flag,
        // so the dialog opens without going through a row.
        market.onItemClick(s, thumbnail(s), s.isGIF)
        return shown()
    }

    private fun shown(): PreviewGifDialogFragment {
        // Finds the dialog by its tag in the platform fragment manager. A non-null view means the
        // dialog has been created.
        waitFor("the preview dialog") { market.fragmentManager.findFragmentByTag("gif_preview_dialog_frg")?.view != null }
        val dialog = market.fragmentManager.findFragmentByTag("gif_preview_dialog_frg") as PreviewGifDialogFragment
        // isAnimating can be null, so only true keeps the wait going.
        waitFor("the preview") { dialog.view!!.findViewById<PointProgressView>(ViewIds.previewLoadingView).isAnimating() != true }
        return dialog
    }

    /** The uri another app reads a shared file through. */
    private fun shared(path: String) = FileProvider.getUriForFile(market, LmConstants.QMOJI_FILEPROVIDER_AUTHORITY, File(path))

    private fun clip() = (market.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.uri

    @Test
    fun aGifStickerOpensInThePreviewAndDownloadsIntoTheCameraFolder() {
        val laugh = sticker("laugh")
        waitFor("the thumbnail") { File(thumbnail(laugh)).exists() }
        market.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket).getChildAt(0).performClick()
        val dialog = shown()

        val camera = File(LmConstants.PATH_CAMERA)
        // Remembers the files present before the save, so only the new GIF is counted.
        val before = camera.list()?.toSet() ?: emptySet()
        dialog.view!!.findViewById<View>(R.id.ivDownloadOs).performClick()
        val saved = { camera.listFiles { f -> f.name.endsWith(".gif") && f.name !in before }?.toList() ?: emptyList() }
        waitFor("the saved gif") { saved().isNotEmpty() }
        // The first six bytes must be the GIF89a header, so a real GIF was written.
        assertTrue(saved().single().readBytes().copyOf(6).contentEquals("GIF89a".toByteArray()))
    }

    @Test
    fun aCachedSharePathIsReusedWithoutRendering() {
        val wave = sticker("wave")
        val cached = File(QmojiPaths.gifPath, "cached.gif").apply { parentFile.mkdirs(); writeText("gif") }
        // Stores a share path for wave that points to an existing file, so the copy should reuse
        // it.
        RealmHelper.save(ShareData(wave.stringID, cached.path))
        val dialog = preview(wave)
        // The render count before the copy, to show afterwards that the copy rendered nothing.
        val rendered = ShadowQmoji.latest.savedFiles.size

        dialog.view!!.findViewById<View>(R.id.ivCopyOs).performClick()
        waitFor("the copied uri") { clip() != null }
        // The clipboard holds the FileProvider uri of the cached file.
        assertEquals(shared(cached.path), clip())
        assertEquals(rendered, ShadowQmoji.latest.savedFiles.size)
    }

    @Test
    fun aStaticStickerSharesItsThumbnail() {
        val hello = sticker("hello")
        preview(hello).view!!.findViewById<View>(R.id.ivCopyOs).performClick()
        waitFor("the copied uri") { clip() != null }
        // A static sticker shares its thumbnail file.
        assertEquals(shared(thumbnail(hello)), clip())
    }

    @Test
    fun aPreviewClosedWhileRenderingIsStillCached() {
        val wave = sticker("wave")
        waitFor("the thumbnail") { File(thumbnail(wave)).exists() }
        market.onItemClick(wave, thumbnail(wave), wave.isGIF)
        // Runs the show transaction now, so the dialog can be dismissed before its render
        // finishes.
        market.fragmentManager.executePendingTransactions()
        (market.fragmentManager.findFragmentByTag("gif_preview_dialog_frg") as PreviewGifDialogFragment).dismiss()
        market.fragmentManager.executePendingTransactions()
        // The preview record for wave still appears in the store after the dismiss.
        waitFor("the cached preview") { RealmHelper.queryFirst(PreviewData()) { it.equalTo("id", wave.stringID) } != null }
    }

    @Test
    fun aShareWithNoRendererAfterRecreationStopsItsSpinner() {
        preview(sticker("wave"))
        // The market is recreated with the dialog open, and shown() finds the restored dialog.
        market = AppStart.controllerOf(market).recreate().get() as EmojiMarketActivity
        val copy = shown().view!!.findViewById<ShareActionButton>(R.id.ivCopyOs)
        copy.performClick()
        // The share's spinner is stopped right after the click, with no wait.
        assertFalse(copy.loadingView!!.isAnimating()!!)
    }

    @Test
    fun aSecondTapWhileSharingIsIgnored() {
        val copy = preview(sticker("wave")).view!!.findViewById<View>(R.id.ivCopyOs)
        // Counts the rendered files whose names start with s-, which this test takes to be share
        // renders.
        val shares = { ShadowQmoji.latest.savedFiles.count { File(it).name.startsWith("s-") } }
        copy.performClick()
        // A second click while the first share is still in progress.
        copy.performClick()
        waitFor("the copied uri") { clip() != null }
        assertEquals(1, shares())
    }

    @Test
    fun theSystemShareOpensTheChooser() {
        preview(sticker("wave")).view!!.findViewById<View>(R.id.ivMoreOs).performClick()
        // peek leaves the intent in place, so nextStartedActivity below can take it.
        waitFor("the chooser") { shadowOf(market).peekNextStartedActivity() != null }
        val chooser = shadowOf(market).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/gif", share.type)
        // The shared stream goes through the app's FileProvider authority.
        assertEquals(LmConstants.QMOJI_FILEPROVIDER_AUTHORITY, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun aMissingAppShowsItsNotInstalledToast() {
        // The app behind ivTwitter is not installed here, so the tap shows the not-installed
        // toast.
        preview(sticker("hello")).view!!.findViewById<View>(R.id.ivTwitter).performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == market.getString(R.string.str_twitter_not_install) }
    }
}
