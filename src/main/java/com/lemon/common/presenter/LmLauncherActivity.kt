/*
 * Base launcher activity: sets the layout from getContentLayout, forwards resume and pause to c_2,
 * and runs permission requests. requestPermission stores the caller's listener before asking the
 * system, and onRequestPermissionsResult later reports to whichever listener was stored last.
 */
package com.lemon.common.presenter

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import com.g.a.c_2
import com.lemon.common.util.PermissionListener
import com.lemon.common.util.hasPermission

abstract class LmLauncherActivity: AppCompatActivity() {

    private var permissionListener: PermissionListener? = null

    private val REQUEST_PERMISSION_CODE = 1001

    companion object {
        private val TAG = "LmLauncherActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentLayout())
    }

    override fun onResume() {
        super.onResume()
        c_2.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        c_2.onPause(this)
    }

    abstract fun getContentLayout(): Int

    abstract fun gotoActivity(params: Intent)

    /**
     * Main-looper handler created on first use; uithread posts to it so the block runs on the UI
     * thread, after delay milliseconds when delay is positive.
     */
    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun uithread(delay: Long = 0, block: () -> Unit) {
        if (delay <= 0L) {
            uiHandler.post({ block() })
        } else {
            uiHandler.postDelayed({ block() }, delay)
        }
    }

    /**
     * The block is run with a fresh PermissionListener as receiver to set its callbacks, and each
     * call replaces the previous listener. When every permission is already held, success fires at
     * once and no system dialog appears.
     */
    protected fun requestPermission(permissions: Array<String>, block: (PermissionListener.() -> Unit)) {
        val listener = PermissionListener()
        listener.block()
        permissionListener = listener

        if (hasPermission(this, permissions)) {
            permissionListener?.success()
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE)
        }
    }

    /**
     * Results for any request code reach the current listener. An empty grantResults, as from an
     * interrupted request, grants nothing and so reports failure.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val noPermission = ArrayList<String>()

        // grantResults is parallel to permissions, so for CAMERA and STORAGE with results granted
        // then denied, fail receives a list holding just STORAGE.
        for (i in grantResults.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                noPermission.add(permissions[i])
            }
        }

        if (noPermission.size == 0 && grantResults.isNotEmpty()) {
            permissionListener?.success()
        } else {
            permissionListener?.fail(noPermission)
        }
    }

}
