/*
 * Checks QmojiRenderer against the test engine reached through ShadowQmoji. Requests queued
 * through a GLSurfaceView run on the GL thread and reach the engine. The renderer's callbacks then
 * append their outcome as strings to results. Idling the main looper drives each round trip, and
 * image sizes read back with ImageIO confirm what was written. Other tests check that a second
 * engine create blocks until the first engine is released. They also check how pause, release and
 * requests made before the engine exists drop or delay work.
 */
package com.lemon.qmoji.puppet

import android.app.Activity
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.ViewGroup
import com.lemon.qmoji.engine.ShadowQmoji
import com.lemon.qmoji.qmojispine.QmojiSpine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.lemon.qmoji.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/**
 * Renderer messages go through the view's GL queue to the engine stand-in, and the results come
 * back through the renderer's callbacks on the main thread.
 */
@RunWith(AppTestRunner::class)
class QmojiRendererTest {

    /**
     * Each callback appends one line, so results.last() names the latest outcome and an unchanged
     * size shows that no callback fired.
     */
    private val results = mutableListOf<String>()
    private val saveCallback = object : QmojiRenderer.SaveCallback {
        override fun onPngSaved(png: String) { results += "png $png" }
        override fun onGifSaved(gif: String) { results += "gif $gif" }
        override fun onSaveFailed() { results += "failed" }
    }
    private val stickerCallback = object : QmojiRenderer.StickerCallback {
        override fun onSuccess(isInteractiveSticker: Boolean, stickerPath: String) { results += "sticker $stickerPath" }
        override fun onFailure(isInteractiveSticker: Boolean, stickerPath: String) { results += "sticker failed" }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads a written image back and gives its size as width x height, for example 120x90.
     */
    private fun size(path: String) = ImageIO.read(File(path)).let { "${it.width}x${it.height}" }

    @Test
    fun messagesReachTheEngineAndCallbacksFire() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GLSurfaceView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(320, 240))
        val dir = activity.cacheDir.path
        val renderer = QmojiRenderer()
        renderer.setFirstFrameListener { results += "first frame" }

        // Binding makes the engine, which takes 160 as frame width and 400 as design width from
        // these arguments; idle lets the first frame be reported before ShadowQmoji.latest is
        // read.
        renderer.bindSurface(view, false, true, 160, 120, 400, 500, 0)
        idle()
        val engine = ShadowQmoji.latest
        assertEquals(listOf("first frame"), results)
        assertEquals(160, engine.frameWidth)
        assertEquals(400f, engine.designWidth)
        assertEquals(2, engine.resolutionPolicy)

        renderer.requestCover("", "$dir/cover.png", 120, 90, saveCallback)
        idle()
        assertEquals("png $dir/cover.png", results.last())
        assertEquals("120x90", size("$dir/cover.png"))

        // The two sprite directories reach the engine in the order given.
        renderer.saveGif(64, 48, 15, 0xFFFFFFFFL, "$dir/gif/preview.gif", listOf("$dir/sticker", "$dir/shared"), saveCallback)
        idle()
        assertEquals("gif $dir/gif/preview.gif", results.last())
        assertEquals("64x48", size("$dir/gif/preview.gif"))
        assertEquals(listOf("$dir/sticker", "$dir/shared"), engine.spritePaths)

        renderer.loadSticker(listOf("$dir/sticker"), 32, 32, "female", "normal", "$dir/skin", "$dir/png/1.png", stickerCallback)
        idle()
        assertEquals("sticker $dir/png/1.png", results.last())
        assertEquals("32x32", size("$dir/png/1.png"))
        assertEquals("female", engine.gender)

        // an empty spine path is refused: no snapshot, no callback
        val count = results.size
        renderer.loadSticker(listOf(""), 32, 32, "female", "normal", "$dir/skin", "$dir/png/2.png", stickerCallback)
        idle()
        assertEquals(count, results.size)

        // while paused a sticker waits, and runs 300 ms after resume
        renderer.onPause()
        renderer.loadSticker(listOf("$dir/sticker"), 16, 16, "male", "fat", "$dir/skin", "$dir/png/3.png", stickerCallback)
        idle()
        assertFalse(File("$dir/png/3.png").exists())
        renderer.onResume()
        // idleFor moves the looper clock past the 300 ms delay, and the next idle runs whatever
        // that released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        idle()
        assertEquals("sticker $dir/png/3.png", results.last())

        // both ask for a new frame
        val frames = engine.framesDrawn
        // Frame counts are taken relative to frames, the count before these two calls: one more
        // after the attachment and two more after the palette.
        renderer.replaceAttachment(7)
        idle()
        assertEquals(listOf(7L), engine.attachments)
        assertEquals(frames + 1, engine.framesDrawn)
        renderer.setPalette(listOf("#ffffff"), listOf("#000000"), "skin1")
        idle()
        assertEquals("skin1", engine.paletteKey)
        assertEquals(frames + 2, engine.framesDrawn)

        // uninit releases the engine and leaves it free, so a later create would not block.
        renderer.uninit()
        idle()
        assertTrue(engine.released)
        assertTrue(ShadowQmoji.engineFree())
    }

    /** The owner of the first engine releases it while a second create waits, and the second then runs. */
    private fun <T> secondEngineWaitsForRelease(create: () -> T, release: (T) -> Boolean) {
        // The owner thread creates the first engine, then starts a second thread whose create must
        // block. Once that thread is waiting, the owner releases the first engine.
        val owner = thread {
            val first = create()
            val second = thread { release(create()) }
            // Spinning until WAITING makes sure the release happens while the second create is
            // blocked, not before it starts.
            while (second.state != Thread.State.WAITING) Thread.sleep(10)
            release(first)
            second.join()
        }
        // The five-second join puts a limit on a hang: an owner still alive means the blocked
        // create never got the released engine, so second.join never returned.
        owner.join(5000)
        assertFalse("release waits on the waiting create", owner.isAlive)
    }

    @Test
    @Config(instrumentedPackages = ["com.lemon.qmoji.qmojispine"])
    fun aSecondEngineWaitsUntilTheFirstIsReleased() {
        // one engine released twice gives back one permit
        val once = Qmoji.create("")
        once.release()
        once.release()
        val next = Qmoji.create("")
        assertFalse(ShadowQmoji.engineFree())
        next.release()

        secondEngineWaitsForRelease({ Qmoji.create("") }, { it.release() })
        // QmojiSpine blocks in the same way, and its release is destroy.
        secondEngineWaitsForRelease({ QmojiSpine.create("", 1, 1, 1, 1, 0) }, { it.destroy() })
    }

    @Test
    fun aSurfaceMadeAgainReleasesTheEngineStillHeld() {
        val renderer = QmojiRenderer()
        var first: ShadowQmoji? = null
        // the GL thread makes the surface twice with no uninit between
        val glThread = thread {
            // The GL arguments can be null here; the engine from the first call is kept so it can
            // be checked for release after the second call.
            renderer.onSurfaceCreated(null, null)
            first = ShadowQmoji.latest
            renderer.onSurfaceCreated(null, null)
        }
        glThread.join(5000)
        // If the renderer kept holding the first engine, the second create would block and the
        // thread would still be alive after the join.
        assertFalse("the second surface waits for the first engine", glThread.isAlive)
        assertTrue(first!!.released)
    }

    @Test
    fun startAnimationAndLateStickersGoThroughTheGlQueue() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GLSurfaceView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(320, 240))
        val renderer = QmojiRenderer()
        renderer.bindSurface(view, false, true, 160, 120, 400, 500, 0)
        // asked before the GL thread has made the engine: dropped there like any early request
        renderer.startAnimation(3)
        idle()
        val engine = ShadowQmoji.latest
        // Asked again once the engine exists, the same animation id reaches it.
        renderer.startAnimation(3)
        idle()
        assertEquals(3, engine.animationId)

        // a sticker that finds the renderer paused after release is dropped
        renderer.onPause()
        renderer.release()
        renderer.loadSticker(listOf(activity.cacheDir.path), 16, 16, "male", "fat", "", "${activity.cacheDir.path}/4.png", stickerCallback)
        idle()
        assertFalse(File("${activity.cacheDir.path}/4.png").exists())
    }
}
