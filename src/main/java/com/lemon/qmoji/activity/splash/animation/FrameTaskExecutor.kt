/*
 * Runs frame decode tasks one at a time, in submission order, on a single background thread shared
 * by every player.
 */
package com.lemon.qmoji.activity.splash.animation

import java.util.concurrent.Executors

object FrameTaskExecutor {

    private val executor = Executors.newSingleThreadExecutor()

    fun execute(runnable: FrameAnimPlayer.FrameLoadTask) {
        executor.execute(runnable)
    }
}
