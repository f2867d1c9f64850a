package com.lemon.qmoji

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.lemon.qmoji.activity.splash.QmLaunchActivity
import com.lemon.qmoji.server.QmojiStubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The host's part of a start: the services pointed at the stand-in server on this machine, the
 * launcher opened, storage granted as a user would, and each activity the app starts launched as
 * Android would, until the app rests on a screen.
 */
object AppStart {
    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun pointServicesHere() = QmojiStubServer.pointServices(QmojiStubServer.start())

    fun launch(): Activity {
        pointServicesHere()
        grantStorage()
        return follow(Robolectric.buildActivity(QmLaunchActivity::class.java).setup().get())
    }

    /** The controller Robolectric drives the activity's lifecycle with. */
    fun controllerOf(activity: Activity): ActivityController<out Activity> = ReflectionHelpers.getField(shadowOf(activity), "controller")

    /** Runs the main looper and background work, opening each started activity, until none starts for a while. */
    fun follow(first: Activity): Activity {
        var current = first
        var controller: ActivityController<out Activity>? = controllerOf(first)
        var quiet = 0
        while (quiet < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val next: Intent? = shadowOf(current).nextStartedActivity
            if (next == null) {
                quiet++
                Thread.sleep(25)
                continue
            }
            quiet = 0
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // as Android does: the screen left is paused before the next starts, then stopped (destroyed if finishing)
            val left = controller
            left?.pause()
            controller = Robolectric.buildActivity(cls, next).setup()
            left?.stop()?.also { if (current.isFinishing) it.destroy() }
            current = controller.get()
        }
        return current
    }

    /** Draws the activity's window into a PNG. */
    fun screenshot(activity: Activity, file: File): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
