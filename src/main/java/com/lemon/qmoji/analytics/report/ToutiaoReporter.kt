/*
 * The Toutiao channel. onCreate passes the application and a callback object, which supplies
 * LmConstants.CHANNEL and aid, to com.f.a.a.b.a_2.a. It then builds a shared header map, hands
 * that over, and sets a flag. report copies the parameters into a JSONObject and passes it on with
 * the event id. The du value is only logged. The headers and the callback read AnalyticsSettings,
 * so this class depends on AnalyticsSettings.start having run.
 */
package com.lemon.qmoji.analytics.report

import android.util.Log
import com.lemon.common.constant.LmConstants
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.BuildConfig
import com.lemon.qmoji.analytics.AnalyticsSettings
import org.json.JSONException
import org.json.JSONObject

class ToutiaoReporter : ReportChannel() {
    companion object ToutiaoReporterUtil {
        private val TAG = ToutiaoReporter::class.java.simpleName
        private var aid = 10002
    }

    override fun report(eventId: String, paramsMap: Map<String, String>, du: Int) {
        val jsonObject = JSONObject()
        // An empty map skips the copy and still sends an empty JSON object.
        if (!paramsMap.isEmpty()) {
            try {
                for (key in paramsMap.keys) {
                    // The lookup has a nullable type, so a missing value is sent as an empty
                    // string.
                    jsonObject.put(key, paramsMap[key] ?: "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        Log.d(TAG, "report---> eventId:$eventId\nargument:${jsonObject.toString()}\n,du:$du")
        Log.d(TAG, "-------------------------------------------------------------------------------------------------")
        com.f.a.a.c.a_2.e(eventId, jsonObject)
    }

    /**
     * The same map is reused on every call; each getHeaders call overwrites the same four keys, so
     * the map never grows.
     */
    private val header = HashMap<String, Any>()

    fun getHeaders(): Map<String, Any> {
        Log.d(TAG, "start set Header")
        header.put("user_id", DeviceUtils.getImei())
        header.put("is_old", AnalyticsSettings.userType)
        header.put("language", DeviceUtils.getLanguage(AnalyticsSettings.application))
        header.put("region", DeviceUtils.getLocale())
        // Times the hand-over in milliseconds for the log line below.
        val start = System.currentTimeMillis()
        com.f.a.a.b.a_2.b(header)
        val end = System.currentTimeMillis()
        Log.d(TAG,
                "*********************set toutiao report header time consuming = %d *************************************".format(end - start))
        return header
    }

    fun onCreate() {
        com.f.a.a.b.a_2.a(AnalyticsSettings.application, object : com.f.a.a.a_2 {
            override fun DV(): String {
                Log.i(TAG, "getChannel")
                return LmConstants.CHANNEL
            }

            override fun DW(): Int {
                Log.i(TAG, "getAid->$aid")
                return aid
            }
        })
        // The return value is ignored; the call only fills the header map and passes it on.
        getHeaders()
        Log.i(TAG, "BuildConfig.DEBUG->${BuildConfig.DEBUG}")
        com.f.a.a.b.a_2.aN(true)

    }

    fun onDestroy() {
    }
}
