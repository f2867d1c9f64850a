package com.lemon.qmoji

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import java.io.File
import java.lang.reflect.Method
import java.nio.file.Path

/**
 * Android starts each run of the app in a new process; Robolectric runs every test in one. Before
 * each test this clears what the app keeps once per process (set-once holders, the report channels
 * that onTerminate closed, Glide's view tag, the sync state, the engine's permit), so every test starts the app as a new process would.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        fun cls(name: String) = loader.loadClass(name)
        // A device with its SD card mounted, the same folder in every test and empty at the start
        // of each, since the app reads the card's path once per process.
        val sdcard = File("target/sdcard").absoluteFile.apply { deleteRecursively(); mkdirs() }
        val environment = cls("org.robolectric.shadows.ShadowEnvironment")
        environment.getMethod("setExternalStorageDirectory", Path::class.java).invoke(null, sdcard.toPath())
        environment.getMethod("setExternalStorageState", String::class.java).invoke(null, "mounted")
        fun clearHolder(owner: String, property: String) {
            val holder = cls(owner).getDeclaredField("$property\$delegate").apply { isAccessible = true }.get(null)
            holder.javaClass.getDeclaredField("value").apply { isAccessible = true }.set(holder, null)
        }
        clearHolder("com.lemon.qmoji.app.QmApplication", "context")
        clearHolder("com.lemon.qmoji.analytics.AnalyticsSettings", "application")
        clearHolder("com.lemon.qmoji.analytics.AnalyticsSettings", "userType")

        val manager = cls("com.lemon.qmoji.analytics.report.ReportManager")
        val instance = cls("com.lemon.qmoji.analytics.report.ReportManager\$ReportManagerCompanion")
                .getMethod("getInstance").invoke(manager.getDeclaredField("ReportManagerCompanion").get(null))
        for ((field, channel) in listOf("umengChannel" to "UmengReporter", "toutiaoChannel" to "ToutiaoReporter")) {
            manager.getDeclaredField(field).apply { isAccessible = true }
                    .set(instance, cls("com.lemon.qmoji.analytics.report.$channel").newInstance())
        }

        val viewTarget = cls("com.bumptech.glide.request.target.ViewTarget")
        viewTarget.getDeclaredField("tagId").apply { isAccessible = true }.set(null, null)
        viewTarget.getDeclaredField("isTagUsedAtLeastOnce").apply { isAccessible = true }.set(null, false)

        val sync = cls("com.lemon.qmoji.data.source.SyncSourceManager")
        sync.getDeclaredField("syncStatus").apply { isAccessible = true }
                .set(sync.getDeclaredField("INSTANCE").get(null), cls("com.lemon.qmoji.data.source.SyncStatus").enumConstants[0])
        // the engine a screen of the last test left running (no process end released it)
        (cls("com.lemon.qmoji.puppet.Qmoji").getDeclaredField("contextLock").apply { isAccessible = true }
                .get(null) as java.util.concurrent.Semaphore).run { drainPermits(); release() }
        (cls("com.lemon.qmoji.engine.ShadowRenderingGLSurfaceView").getDeclaredField("waiting").apply { isAccessible = true }
                .get(null) as MutableCollection<*>).clear()
        super.beforeTest(sandbox, method, bootstrappedMethod)
        // The crash reporter the app installs ends the process on an uncaught exception; here the
        // process is the whole test run, so such an exception is printed instead.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("uncaught in ${thread.name}: $e")
            e.printStackTrace()
        }
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        // The sticker loads this test queued, and the renders they post, run out while its app is
        // still set: on a device they end with the process, here they would run into the next start.
        (loader.loadClass("com.lemon.qmoji.activity.market.loader.StickerExecutor").getDeclaredField("executor")
                .apply { isAccessible = true }.get(null) as java.util.concurrent.ExecutorService).submit {}.get()
        loader.loadClass("org.robolectric.shadows.ShadowLooper").getMethod("idleMainLooper").invoke(null)
        super.afterTest(method, bootstrappedMethod)
    }
}
