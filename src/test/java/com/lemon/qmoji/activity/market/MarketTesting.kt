package com.lemon.qmoji.activity.market

import android.app.Activity
import android.os.Looper
import com.lemon.qmoji.AppStart
import com.lemon.qmoji.activity.splash.QmLaunchActivity
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.source.SyncSourceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared steps of the market, preview and share tests: a saved boy figure and the list synced from the stand-in server. */
object MarketTesting {

    /** Runs the main looper (and so the background work posting to it) until [done] holds. */
    fun waitFor(what: String, seconds: Long = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The sticker list synced from the server, as the app's own sync stores it. */
    fun syncStickers() {
        var result: String? = null
        SyncSourceManager.syncEmotionList {
            onSuccess { result = "" }
            onFailure { result = it.message ?: "failed" }
        }
        waitFor("the sticker list", 40) { result != null }
        assertEquals("", result)
    }

    /** Server up, storage granted, a saved boy figure of the normal form. */
    fun savedBoy() {
        AppStart.pointServicesHere()
        AppStart.grantStorage()
        QmSettings.gender = 0
        QmSettings.isFigureSaved = true
    }

    /** The app started as a user would, with a saved figure: it rests on the market. */
    fun openMarket(): EmojiMarketActivity =
            AppStart.follow(Robolectric.buildActivity(QmLaunchActivity::class.java).setup().get()) as EmojiMarketActivity
}
