/*
 * Runs sticker loads one at a time, in submission order, on one background thread.
 */
package com.lemon.qmoji.activity.market.loader

import java.util.concurrent.Executors

object StickerExecutor {

    private val executor = Executors.newSingleThreadExecutor()

    fun execute(runnable: StickerLoadRunnable) {
        executor.execute(runnable)
    }

}
