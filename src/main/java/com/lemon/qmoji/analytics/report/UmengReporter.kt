/*
 * The Umeng channel. onCreate configures the external calls with the application and the channel,
 * and report picks one of three sends based on its input. An empty event id is dropped. A positive
 * du uses the call that carries du along with the params. Otherwise, an empty params map sends the
 * id alone and a non-empty map sends the id with its params. For example, du 0 with {"k":"v"} goes
 * to reportWithArgs.
 */
package com.lemon.qmoji.analytics.report

import android.text.TextUtils
import android.util.Log
import com.g.a.c_2
import com.lemon.common.constant.LmConstants
import com.lemon.qmoji.analytics.AnalyticsSettings

class UmengReporter : ReportChannel() {
    companion object UmengReporterUtil {
        private val TAG = UmengReporter::class.java.simpleName
    }

    private fun reportEventId(eventId: String) {
        Log.d(TAG, "$TAG report eventId:$eventId")
        c_2.D(AnalyticsSettings.application, eventId)
    }

    private fun reportWithArgs(eventId: String, paramsMap: Map<String, String>) {
        Log.d(TAG, "$TAG report eventId:$eventId,argument:$paramsMap")
        c_2.a(AnalyticsSettings.application, eventId, paramsMap)
    }

    private fun reportWithDu(eventId: String, paramsMap: Map<String, String>, du: Int) {
        Log.d(TAG, " report eventId:$eventId,argument:$paramsMap,du:$du")
        c_2.a(AnalyticsSettings.application, eventId, paramsMap, du)
    }

    fun onCreate() {
        com.g.b.a_2.a(AnalyticsSettings.application, "YOUR_ANALYTICS_APP_KEY", LmConstants.CHANNEL, 1, null)
        c_2.aR(false)
        c_2.a(AnalyticsSettings.application, c_2.a_2.E_UM_NORMAL)
        c_2.aQ(true)
        c_2.setDebugMode(false)
    }

    fun onDestroy() {

    }

    fun reportEvent(eventId: String, paramsMap: Map<String, String>) {
        // This public entry point checks the id itself, because it can be called directly without
        // going through report.
        if (!TextUtils.isEmpty(eventId)) {
            if (paramsMap.isEmpty()) {
                reportEventId(eventId)
            } else {
                reportWithArgs(eventId, paramsMap)
            }
        }
    }

    override fun report(eventId: String, paramsMap: Map<String, String>, du: Int) {
        if (!TextUtils.isEmpty(eventId)) {
            // A zero or negative du is treated as having no du.
            if (du > 0) {
                reportWithDu(eventId, paramsMap, du)
            } else {
                reportEvent(eventId, paramsMap)
            }
        }
    }
}
