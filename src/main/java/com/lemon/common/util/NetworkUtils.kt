/*
 * Reports the device's current connection from ConnectivityManager's active network info, sorts it
 * into a NetworkType, and lets callers follow changes. Each query reads the system service again
 * through ModuleCommon.application, so nothing is cached between calls. Change tracking registers
 * a BroadcastReceiver for the connectivity-change action, and its callback recomputes networkType.
 * doOnNetStatusChanged returns an ICancelable that unregisters that receiver, and
 * netStatusChangedObservable wraps this pair so that disposing the subscription unregisters it.
 * The Wi-Fi radio's on/off state is read and switched through WifiManager, separately from the
 * connection state.
 */
package com.lemon.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.lemon.common.ModuleCommon
import com.lemon.common.extension.createObservable
import com.lemon.common.net.ICancelable
import io.reactivex.Observable

object NetworkUtils {

    /**
     * Broadcast action that the change receiver filters on.
     */
    private val NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE"

    /**
     * 判断设备是否连上了网络
     */
    fun isConnected(): Boolean {
        val info = activeNetworkInfo

        // A null active network means there is no default connection, so the result is false.
        return info?.isConnected ?: false
    }

    /**
     * Looked up again on every access, so each caller sees the state at that moment; it is null
     * when no network is active.
     */
    private val activeNetworkInfo: NetworkInfo?
        get() {
            val cm = ModuleCommon.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo
        }

    /**
     * 判断当前网络是否4g
     */
    fun is4G(): Boolean {
        val info = activeNetworkInfo
        // Only an available active network whose subtype is LTE gives true; any other subtype
        // gives false.
        return info != null && info.isAvailable && info.subtype == TelephonyManager.NETWORK_TYPE_LTE
    }

    /**
     * 判断当前网络是否为wifi
     */
    fun isWifiConnected(): Boolean {
        val cm = ModuleCommon.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True only when an active network exists and its type is Wi-Fi; a Wi-Fi radio that is on
        // but not connected gives false.
        if (cm.activeNetworkInfo != null) {
            val type = cm.activeNetworkInfo.type
            if (type == ConnectivityManager.TYPE_WIFI) {
                return true
            }
        }
        return false
    }

    /**
     * Reports whether the Wi-Fi radio is switched on, which can be true while isWifiConnected is
     * false.
     */
    val isWifiEnabled: Boolean
        get() {
            val service = ModuleCommon.application.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return service.isWifiEnabled
        }

    /**
     * Writes only when the requested state differs from the current one, so repeated calls with
     * the same value leave the radio alone.
     */
    fun setWifiEnabled(value: Boolean) {
        val service = ModuleCommon.application.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (value) {
            if (!service.isWifiEnabled) {
                service.isWifiEnabled = true
            }
        } else {
            if (service.isWifiEnabled) {
                service.isWifiEnabled = false
            }
        }
    }

    /**
     * 获取网络类型
     */
    val networkType: NetworkType
        get() {
            // Starts as NETWORK_NO, which stays the result when no active network is available.
            var netType = NetworkType.NETWORK_NO
            val info = activeNetworkInfo
            if (info != null && info.isAvailable) {

                if (info.type == ConnectivityManager.TYPE_WIFI) {
                    netType = NetworkType.NETWORK_WIFI
                } else if (info.type == ConnectivityManager.TYPE_MOBILE) {
                    // On API 25 and above, GSM, TD-SCDMA and IWLAN subtypes are matched first; any
                    // other subtype falls through as NETWORK_UNKNOWN to the general table below.
                    netType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        when (info.subtype) {
                            TelephonyManager.NETWORK_TYPE_GSM -> NetworkType.NETWORK_2G
                            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType.NETWORK_3G
                            TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType.NETWORK_4G
                            else -> NetworkType.NETWORK_UNKNOWN
                        }
                    } else {
                        NetworkType.NETWORK_UNKNOWN
                    }

                    // Reached on older releases or when the first pass found no match; maps
                    // standard subtypes, for example EDGE to 2G, HSPA to 3G and LTE to 4G.
                    if (netType == NetworkType.NETWORK_UNKNOWN) {
                        when (info.subtype) {
                            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_IDEN -> netType = NetworkType.NETWORK_2G
                            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_HSUPA -> netType = NetworkType.NETWORK_3G
                            TelephonyManager.NETWORK_TYPE_LTE -> netType = NetworkType.NETWORK_4G
                            else -> {
                                // For subtypes missing from the table, the subtype name decides:
                                // for example "wcdma" in any letter case gives 3G, and any other
                                // name stays unknown.
                                val type_name = info.subtypeName
                                if (type_name.equals("TD-SCDMA", ignoreCase = true)
                                        || type_name.equals("WCDMA", ignoreCase = true) || type_name.equals("CDMA2000", ignoreCase = true))
                                    netType = NetworkType.NETWORK_3G
                                else
                                    netType = NetworkType.NETWORK_UNKNOWN
                            }
                        }
                    }
                } else {
                    // An available network that is neither Wi-Fi nor mobile is reported as
                    // unknown, not as absent.
                    netType = NetworkType.NETWORK_UNKNOWN
                }
            }
            return netType
        }

    /**
     * 网络类型
     */
    enum class NetworkType {
        /**
         * wifi
         */
        NETWORK_WIFI,
        /**
         * 4g网络
         */
        NETWORK_4G,
        /**
         * 3g网络
         */
        NETWORK_3G,
        /**
         * 2g网络
         */
        NETWORK_2G,
        /**
         * 未知网络
         */
        NETWORK_UNKNOWN,
        NETWORK_NO              //没有网络
    }

    /**
     * 通过lambda的形式监听网络状态
     */
    fun doOnNetStatusChanged(block: (NetworkType) -> Unit): ICancelable {
        // Each call builds its own filter and receiver, so several listeners can be active at once
        // and each must be cancelled separately.
        val netStatusFilter = IntentFilter()
        netStatusFilter.addAction(NET_CHANGE_ACTION)
        val networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The intent's contents are ignored; the type is recomputed from the active
                // network when the broadcast is delivered.
                block(networkType)
            }
        }
        // Registered on the application context, so the receiver outlives any Activity until
        // cancel is called.
        ModuleCommon.application.registerReceiver(networkReceiver, netStatusFilter)
        return object : ICancelable {
            override fun cancel() {
                ModuleCommon.application.unregisterReceiver(networkReceiver)
            }

        }
    }

    /**
     * 监听网络状态返回Observable，第一次获取网络类型，订阅后每次网络状态发生改变会发射新的网络类型，取消订阅则停止监听
     */
    fun netStatusChangedObservable(): Observable<NetworkType> {
        // Holds the registration made inside the create block so the dispose action can reach it;
        // it stays null until a subscription triggers registration.
        var cancelable: ICancelable? = null
        return createObservable<NetworkType> {
            cancelable = doOnNetStatusChanged {
                onNext(it)
            }
            // After registering, the current type is emitted once, so a subscriber gets a value
            // without waiting for a change; later values come from the receiver.
            onNext(networkType)
        }.doOnDispose {
            // Disposal unregisters the receiver; the null check covers disposal before any
            // registration happened.
            cancelable?.cancel()
        }
    }

}
