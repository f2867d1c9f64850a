/*
 * Base activity that inflates each subclass layout into a shared root, sets up a fake status bar
 * strip for transparent full-screen styling, and offers permission requests and main-thread
 * posting. onCreate works in a fixed order: it registers with ActivityMgr and picks the fake bar,
 * where a view with the same id in the subclass layout replaces the root one. It then styles the
 * status bar and calls initData before initView. Permission results all go through one stored
 * listener.
 */
package com.lemon.common.presenter

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.ColorRes
import android.support.annotation.IdRes
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import com.g.a.c_2
import com.lemon.common.ActivityMgr
import com.lemon.common.R
import com.lemon.common.extension.enterFullScreenMode
import com.lemon.common.extension.isFullScreenSupported
import com.lemon.common.extension.isLightModeStatusBarSupported
import com.lemon.common.extension.setStatusBarLightMode
import com.lemon.common.extension.setStatusBarTransparent
import com.lemon.common.util.PermissionListener
import com.lemon.common.util.StatusBarHelper
import com.lemon.common.util.SystemUtils
import com.lemon.common.util.hasPermission
import java.lang.ref.WeakReference

abstract class BaseActivity : AppCompatActivity() {


    private var fakeStatusBar: View? = null
    /**
     * True when the subclass layout supplies its own fake bar, so the container gets no top
     * padding.
     */
    private var customFakeBar: Boolean = false
    protected open fun isImageViewHeadStatusBar(): Boolean = false
    protected open fun isLightModeDarkStatusBar() = false
    private lateinit var vContent: View


    private var permissionListener: PermissionListener? = null
    private val REQUEST_PERMISSION_CODE = 1001

    protected abstract fun getLayoutId(): Int

    /**
     * Stays -1 until full-screen styling runs; after that it holds the status bar height, or 0
     * when no color is set, and getStatusBarHeight returns it.
     */
    private var fakeHeight = -1

    private val base_container: ViewGroup get() = findViewById(R.id.base_container)

    private val uiHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    //决定状态栏下放的背景图
    @ColorRes
    protected open fun getStatusBarColor(): Int = R.color.default_status_bar_color

    protected abstract fun initView(contentView: ViewGroup, savedInstanceState: Bundle?)

    protected open fun initData(intent: Intent?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity_root)
        ActivityMgr.instance().addActivity(WeakReference(this))
        fakeStatusBar = findViewById(R.id.id_fake_status_bar)
        // With attachToRoot true the returned view is base_container itself, so the search below
        // covers all inflated content.
        vContent = layoutInflater.inflate(getLayoutId(), base_container, true)
        val contentFakeStatusBar: View? = vContent.findViewById(R.id.id_fake_status_bar)
        // A fake bar supplied by the subclass hides the root one and takes its place.
        contentFakeStatusBar?.let {
            fakeStatusBar?.visibility = View.GONE
            fakeStatusBar = it
            customFakeBar = true
        }
        supportActionBar?.hide()

        supportFullScreenMode()
        initData(intent)
        initView(base_container, savedInstanceState)

    }

    /**
     * 支持全面屏模式
     * 全局风格：透明状态栏、全屏模式
     */
    private fun supportFullScreenMode() {
        // Screens with an image header use translucent mode and hide the fake bar, skipping the
        // rest.
        if (isImageViewHeadStatusBar()) {
            StatusBarHelper.setTranslucentForImageView(this, 0, null)
            fakeStatusBar?.visibility = View.GONE
            return
        }
        val fullScreenSupported = isFullScreenSupported()
        if (fullScreenSupported && isLightModeStatusBarSupported()) {
            setStatusBarTransparent()
            enterFullScreenMode()
            // A color resource of 0 means no strip: the bar is hidden and fakeHeight becomes 0.
            fakeStatusBar?.visibility = if (getStatusBarColor() != 0) View.VISIBLE else View.GONE
            fakeStatusBar?.setBackgroundResource(getStatusBarColor())
            fakeHeight = if (getStatusBarColor() != 0) SystemUtils.getStatusBarHeight() else 0
            fakeStatusBar?.layoutParams?.height = fakeHeight
            // Padding moves the content below the root strip; for example, a 72px status bar gives
            // 72px of top padding.
            if (!customFakeBar) {
                base_container.setPadding(0, fakeHeight, 0, 0)
            }
        } else {
            fakeStatusBar?.visibility = View.GONE
        }
        // Dark icons are applied only when full screen and light-mode status bars are both
        // supported.
        if (fullScreenSupported && isLightModeDarkStatusBar() && isLightModeStatusBarSupported()) {
            setStatusBarLightMode(isLightModeDarkStatusBar())
        }
    }

    private inline fun <reified T : View> find(@IdRes idRes: Int): T? {
        return findViewById(idRes) as? T
    }

    /**
     * Replaces any earlier listener, then reports success at once if every permission is already
     * held; otherwise it asks the system, and the answer arrives in onRequestPermissionsResult.
     */
    protected fun requestPermission(permissions: Array<String>, block: PermissionListener.() -> Unit) {
        PermissionListener().let {
            block.invoke(it)
            permissionListener = it
        }
        if (hasPermission(this, permissions)) {
            permissionListener?.success()
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE)
        }
    }

    /**
     * For example, results [GRANTED, DENIED] for [CAMERA, STORAGE] call fail with [STORAGE]. The
     * request code is not checked, so any result reaches the stored listener.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val rejectList = ArrayList<String>()
        // An empty grantResults, as from an interrupted request, grants nothing and so reports
        // failure.
        for (i in grantResults.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                rejectList.add(permissions[i])
            }
        }
        if (rejectList.size == 0 && grantResults.isNotEmpty()) {
            permissionListener?.success()
        } else {
            permissionListener?.fail(rejectList)
        }
    }

    /**
     * Always posts, even when already on the main thread, so block runs after the current message;
     * a delay of zero or less posts with no delay.
     */
    fun uithread(delayTimeMills: Long = 0L, block: () -> Unit) {
        if (delayTimeMills <= 0) {
            uiHandler.post({ block.invoke() })
        } else {
            uiHandler.postDelayed({ block.invoke() }, delayTimeMills)
        }
    }

    fun getStatusBarHeight(): Int = fakeHeight


    override fun onResume() {
        super.onResume()
        c_2.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        c_2.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityMgr.instance().removeActivity(WeakReference(this))
    }

}
