/*
 * Checks whether another app is installed by asking the package manager for its info.
 */
package com.lemon.common.util

import android.content.Context
import android.content.pm.PackageManager

object PackageUtil {
    const val WECHAT_PACKAGE_NAME = "com.tencent.mm"
    const val QQ_PACKAGE_NAME = "com.tencent.mobileqq"
    const val SINA_PACKAGE_NAME = "com.sina.weibo"
    const val TWITTER_PACKAGE_NAME = "com.twitter.android"
    const val MESSENGER_PACKAGE_NAME = "com.facebook.orca"

    fun isPackageInstalled(context: Context?, packageName: String): Boolean {
        return try {
            // A null context makes the comparison false, and a missing package throws and is
            // caught as false.
            context?.packageManager?.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
