/*
 * A singleton that owns one Umeng channel and one Toutiao channel and passes each event on to
 * them. All the report overloads end in the four-argument form. That form sends to the Umeng
 * channel when no target is given. Otherwise it sends once per listed target, in order, so a
 * target listed twice reports twice. onCreate sets up both channels and must run before any
 * report. onDestroy releases the channels and nulls their fields, so any later report or onCreate
 * throws a NullPointerException.
 */
package com.lemon.qmoji.analytics.report

import android.util.Log

class ReportManager private constructor() {
    companion object ReportManagerCompanion {
        private val TAG = ReportManager::class.java.simpleName
        /**
         * The nested holder object builds the instance the first time it is read, so nothing is
         * created until instance is first accessed.
         */
        private val instanceLazy = lazy { ReportManagerHolder.instance }
        val instance: ReportManager
            get() = instanceLazy.value

        /**
         * The instance property already compiles to a getInstance() method on the JVM, so this
         * function gets a different JVM name to avoid a signature clash.
         */
        @JvmName("obtainInstance")
        fun getInstance() = instance
        fun instance() = instance
        fun reporter() = instance
    }

    private object ReportManagerHolder {
        val instance = ReportManager()
    }

    private var umengChannel: UmengReporter? = UmengReporter()
    private var toutiaoChannel: ToutiaoReporter? = ToutiaoReporter()

    init {
        Log.e(TAG, "ReportManager init succ")
    }

    fun report(eventName: String, argument: Map<String, String>, du: Int, vararg argsTypes: ShareTarget) {
        if (argsTypes.isEmpty()) {
            umengChannel!!.report(eventName, argument, du)
        } else {
            for (i in argsTypes.indices) {
                getChannel(argsTypes[i])!!.report(eventName, argument, du)
            }
        }
    }

    fun report(eventName: String, argument: Map<String, String>, vararg argsTypes: ShareTarget) {
        // A du of 0 makes the Umeng channel take its plain event path instead of the du path.
        report(eventName, argument, 0, *argsTypes)
    }

    fun report(eventName: String, vararg argsTypes: ShareTarget) {
        report(eventName, HashMap<String, String>(), 0, *argsTypes)
    }

    fun getChannel(type: ShareTarget): ReportChannel? {
        return when (type) {
            ShareTarget.UM -> umengChannel
            ShareTarget.TOUTIAO -> toutiaoChannel
        }
    }

    /**
     * Reads AnalyticsSettings.application inside each channel, so AnalyticsSettings.start must
     * have stored it first.
     */
    fun onCreate() {
        umengChannel!!.onCreate()
        toutiaoChannel!!.onCreate()
    }

    fun onDestroy() {
        if (umengChannel != null) {
            umengChannel!!.onDestroy()
            umengChannel = null
        }
        if (toutiaoChannel != null) {
            toutiaoChannel!!.onDestroy()
            toutiaoChannel = null
        }
    }
}
