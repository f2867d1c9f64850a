/*
 * Static helpers reading device and app facts: root markers, build fields, identifiers, screen
 * size, package version and locale. Several read through ModuleCommon.application rather than a
 * passed context, while the version and language helpers take a context argument. Several turn
 * failures into fallback values such as 0, "unknown" or an empty string instead of throwing.
 */
package com.lemon.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.lemon.common.ModuleCommon
import java.io.File
import java.util.Locale

class DeviceUtils private constructor() {
    companion object {
        /**
         * 判断设备是否root
         */
        fun isDeviceRooted(): Boolean {
            // Reports root when a file named su exists in any of these directories; the first
            // match returns true.
            val paths = arrayOf("/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/")
            for (i in paths.indices) {
                val path = paths[i]
                if (File(path + "su").exists()) {
                    return true
                }
            }
            return false
        }

        fun getSdkVersion(): Int = Build.VERSION.SDK_INT

        @SuppressLint("HardwareIds")
        fun getAndroidID(): String {
            return Settings.Secure.getString(ModuleCommon.application.contentResolver, Settings.Secure.ANDROID_ID)
        }

        fun getManufacturer(): String = Build.MANUFACTURER

        fun isManufacturer(mf:String): Boolean{
            return getManufacturer() == mf
        }

        fun getModel(): String {
            Build.MODEL?.let {
                // Trims control characters and spaces, then deletes all remaining whitespace, so
                // "Pixel 3 XL " becomes "Pixel3XL"; a null model gives an empty string.
                return it.trim { it <= ' ' }.replace("\\s*".toRegex(), "")
            }
            return ""
        }

        fun getAppVerCode(): Int {
            // Any failure, including a missing package, yields 0.
            return try {
                val context: Context = ModuleCommon.application.applicationContext
                val pi = context.packageManager.getPackageInfo(ModuleCommon.application.packageName, PackageManager.GET_CONFIGURATIONS)
                pi.versionCode
            } catch (e: Exception) {
                0
            }
        }

        /**
         * 获取设备的唯一标识，deviceId
         *
         * @return 设备id
         */
        fun getImei(): String {
            return try {
                val context: Context = ModuleCommon.application.applicationContext
                val telecomManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // A null id and any exception, such as a permission denial, both give "unknown".
                telecomManager.deviceId ?: "unknown"
            } catch (e: Exception) {
                "unknown"
            }
        }

        fun getScreenWidth(): Int {
            val dm = DisplayMetrics()
            val windowManager = ModuleCommon.application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Metrics come from the default display of the application context's window manager,
            // not from any activity window.
            windowManager.getDefaultDisplay().getMetrics(dm)
            return dm.widthPixels
        }

        fun getScreenHeight(): Int {
            val dm = DisplayMetrics()
            val windowManager = ModuleCommon.application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.getDefaultDisplay().getMetrics(dm)
            return dm.heightPixels
        }


        fun getVersionCode(context: Context): Int {
            var verCode = 0
            val packageManager = context.packageManager
            try {
                // A missing package is logged and leaves the default of 0.
                verCode = packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return verCode
        }

        fun getVersion(context: Context): String {
            var verCode = "unknown"
            val packageManager = context.packageManager
            try {
                // A missing package is logged and leaves the default "unknown".
                verCode = packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return verCode
        }

        /*获取3位版本号*/
        fun getVersionNoSuffix(context: Context): String {
            val ver = getVersion(context)

            val splitStr = ver.split("\\.".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()

            val sb = StringBuilder()
            if (splitStr.size >= 3) {
                sb.append(splitStr[0]).append(".").append(splitStr[1]).append(".").append(splitStr[2])
            }

            return sb.toString()
        }

        fun isZH(context: Context): Boolean {
            // From Android N the first entry of the configuration's locale list is used; earlier
            // versions read the single deprecated locale field.
            val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.getResources().getConfiguration().locales.get(0)
            } else {
                context.getResources().getConfiguration().locale
            }
            // Only language zh with country CN matches; zh-TW or a bare zh returns false.
            val language = locale.language + "-" + locale.getCountry()
            //"zh-CN" zh-TW
            return "zh-CN" == language
        }

        /**
         * 获取语言
         */
        fun getLanguage(context: Context): String {
            val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.getResources().getConfiguration().locales.get(0)
            } else {
                context.getResources().getConfiguration().locale
            }
            return locale.language // zh
        }

        /**
         * 获取地区
         */
        fun getLocale(): String {
            // Reads the process default locale rather than a context configuration, and may be
            // empty when that locale has no country.
            return Locale.getDefault().country
        }

    }
}
