/*
 * Checks four helpers of the common library, one per test: splitting a path into name, folder and
 * extension, a center crop at scale 1 that must leave its source bitmap usable, keeping a
 * three-part version name, and clearing the light status bar flag.
 */
package com.lemon.common

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import com.lemon.common.extension.setStatusBarLightMode
import com.lemon.common.util.BitmapUtil
import com.lemon.common.util.DeviceUtils
import com.lemon.common.util.IOUtils
import com.lemon.qmoji.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
class CommonUtilsTest {

    @Test
    fun pathPartsComeFromTheLastSeparatorAndTheLastDot() {
        // The dots in 'my.pics' and 'lemon.v2' mean that only the last '/' and the last '.' give
        // the expected name, folder and 'png'.
        val path = "/sdcard/DCIM/my.pics/lemon.v2.png"
        assertEquals("lemon.v2.png", IOUtils.getFileName(path))
        assertEquals("/sdcard/DCIM/my.pics", IOUtils.getFileFolder(path))
        assertEquals("lemon.v2.png", IOUtils.getFileNameFromPath(path))
        assertEquals("png", IOUtils.getExtensionName(path))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCropAtScaleOneLeavesTheCallersBitmapUsable() {
        // Native graphics give a real 40x40 ARGB bitmap; its pixels do not matter, since only
        // isRecycled is checked afterwards.
        val src = Bitmap.createBitmap(IntArray(40 * 40), 40, 40, Bitmap.Config.ARGB_8888)
        BitmapUtil.centerSquareCrop(src, 1f, 0.5f, 0.1f)
        assertFalse(src.isRecycled)
    }

    @Test
    fun aThreePartVersionIsKept() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow's package info is edited in place, so the helper reads exactly '2.0.1'.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0.1"
        assertEquals("2.0.1", DeviceUtils.getVersionNoSuffix(app))
    }

    @Test
    fun lightModeFollowsItsFlag() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Turning the flag on first means the later false call must actually clear it; the mask
        // tests only that one bit.
        activity.setStatusBarLightMode(true)
        activity.setStatusBarLightMode(false)
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }
}
