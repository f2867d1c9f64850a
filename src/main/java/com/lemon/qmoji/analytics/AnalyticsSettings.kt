/*
 * Keeps the Application and user type that both reporters read. start must run before any report,
 * because it stores these two values first and only then creates the reporting channels.
 */
package com.lemon.qmoji.analytics

import android.app.Application
import com.lemon.common.delegate.LmDelegates
import com.lemon.qmoji.analytics.report.ReportManager

object AnalyticsSettings {
    var application by LmDelegates.notNullSingleValue<Application>()
    var userType by LmDelegates.notNullSingleValue<String>()

    fun start(context: Application, userType: String) {
        this.application = context
        this.userType = userType
        startReporting()
    }

    private fun startReporting() {
        ReportManager.instance.onCreate()
    }
}
