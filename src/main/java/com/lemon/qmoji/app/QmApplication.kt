/*
 * The Application subclass that starts the app. It installs MultiDex when the base context
 * attaches. onCreate then sets up the shared modules, channel, crash reporting, database, theme,
 * logging and analytics in a fixed order. The channel is resolved before crash reporting, so the
 * crash strategy and both analytics reporters read the final LmConstants.CHANNEL. Analytics starts
 * last, after context and channel exist. On terminate it shuts down the report channels and clears
 * the first-use flag.
 */
package com.lemon.qmoji.app

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import com.bumptech.glide.request.target.ViewTarget
import com.d.a.a.g
import com.lemon.common.ModuleCommon
import com.lemon.common.constant.LmConstants
import com.lemon.common.delegate.LmDelegates
import com.lemon.common.util.IOUtils
import com.lemon.qmoji.R
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.QmDB
import com.lemon.qmoji.analytics.AnalyticsSettings
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.ui.UiModule
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog
import theme.manager.ThemeSettings

class QmApplication : Application() {
    companion object {
        var context by LmDelegates.notNullSingleValue<Context>()
        var appName = "qmoji"
        var crashReportAppId = "YOUR_BUGLY_APP_ID"
        var TAG = "QmojiApplication"
        /**
         * Returns the companion object itself.
         */
        val contextHolder get() = this
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex has to be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        init()
    }

    private fun init() {
        // Set first, because IOUtils and initChannel both read context.
        context = this@QmApplication
        IOUtils.checkSDcardSpaceAvailble(context)
        ViewTarget.setTagId(R.id.market_iv_tag)
        ModuleCommon.init(this@QmApplication, appName)
        UiModule.init(this@QmApplication, appName)
        initChannel()
        initCrashReport()
        QmDB.setup()
        ThemeSettings.getInstance().init(this@QmApplication)
        initExtras()
        // Logging goes to files under LmConstants.PATH_LOG, using the level and name prefix from
        // QmojiPaths. Console output is then switched off and Log is routed through Xlog.
        Xlog.open(true, QmojiPaths.pathAccessor.logLevel(), 0, "", LmConstants.PATH_LOG, QmojiPaths.pathAccessor.logNamePrefix())
        Xlog.setConsoleLogOpen(false)
        Log.setLogImp(Xlog())
        AnalyticsSettings.start(this@QmApplication, userType = QmSettings.userType)
        Log.i(TAG, "start init application")
    }

    private fun initChannel() {
        val channel = g.getChannel(context)
        // A null or empty result keeps the existing LmConstants.CHANNEL value.
        if (!channel.isNullOrEmpty()) {
            LmConstants.CHANNEL = channel
        }
    }

    private fun initCrashReport() {
        val strategy = CrashReport.UserStrategy(this@QmApplication)
        strategy.setAppChannel(LmConstants.CHANNEL)
        CrashReport.initCrashReport(this@QmApplication, crashReportAppId, false, strategy)
    }

    private fun initExtras() {
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

    }

    override fun onTerminate() {
        super.onTerminate()
        Log.i(TAG, "onTerminate")
        // Android calls onTerminate only in emulated processes, so on devices this cleanup and the
        // flag reset do not run.
        ReportManager.instance.onDestroy()
        // The flag is only written when it is true, so once it is false it stays false.
        if (QmSettings.isFirstUseEvent) {
            QmSettings.isFirstUseEvent = false
        }
    }
}
