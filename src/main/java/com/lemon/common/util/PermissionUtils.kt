/*
 * Checks runtime permission grants and builds a dialog that cannot be cancelled, asking the user
 * to enable the denied permissions in system settings. The message lists each permission group's
 * label once, in first-seen order, and the confirm button opens settings and finishes the calling
 * Activity.
 */
package com.lemon.common.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.lemon.common.ModuleCommon

/**
 * 验证是否许可权限
 */
fun hasPermission(context: Context, permissions: Array<String>): Boolean {
    // Below Android 6.0, permissions are granted at install, so the check is skipped and true is
    // returned; an empty array also gives true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
    }
    return true
}

fun buildPermissionDialog(context: Activity, permissions: MutableList<String>): AlertDialog {
    var descs = ""
    // LinkedHashSet keeps the groups unique and in insertion order, so two permissions from one
    // group add a single line.
    val groups = LinkedHashSet<String>()
    for (permission in permissions) {
        silentError {
            val permissionInfo = context.packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA)
            if (!groups.contains(permissionInfo.group)) {
                val permissionGroupInfo = context.packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA)
                groups.add(permissionInfo.group)
                val groupLabel = permissionGroupInfo.loadLabel(context.packageManager)
                if (groupLabel != null) {
                    descs += "       $groupLabel" + "权限\n"
                }
            }
        }
    }

    val message = "在设置-应用-" + ModuleCommon.appName + "-权限中开启权限:\n" + descs + "以正常使用" + ModuleCommon.appName + "功能"

    return AlertDialog.Builder(context)
            .setCancelable(false).setTitle("权限申请").setMessage(message).setNegativeButton("取消") { dialog1, _ ->
        dialog1.dismiss()
    }.setPositiveButton("去设置") { dialog1, _ ->
        val intent = Intent(Settings.ACTION_APPLICATION_SETTINGS)
        // Opens the general application settings screen, then dismisses the dialog and finishes
        // the Activity that asked.
        context.startActivity(intent)
        dialog1.dismiss()
        context.finish()
    }.create()
}

/**
 * Extension form for Activity callers; the JvmName avoids a clash with the top-level function,
 * which has the same JVM signature.
 */
@JvmName("buildPermissionDialogExt") fun Activity.buildPermissionDialog(permissions: MutableList<String>) = buildPermissionDialog(this, permissions)
