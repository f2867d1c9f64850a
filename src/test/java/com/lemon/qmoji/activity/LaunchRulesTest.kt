/*
 * Checks the launcher's rules one at a time instead of following the whole start. It covers how
 * the stored client version sets the user type and the launch reports, what a denied or
 * interrupted storage request shows, that too little free space stops everything else, and that a
 * failed unpack of the bundled data still moves on to gender choice. setUp clears the recorded
 * events and points the services at the stub server before any launcher is built.
 */
package com.lemon.qmoji.activity

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import com.g.a.c_2
import com.lemon.common.constant.LmConstants
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.AppStart
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.activity.splash.NoSpaceWarningDialog
import com.lemon.qmoji.activity.splash.QmLaunchActivity
import com.lemon.qmoji.app.UpdateType
import com.lemon.qmoji.data.QmSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Paths

@RunWith(AppTestRunner::class)
class LaunchRulesTest {

    @Before
    fun setUp() {
        c_2.events.clear()
        AppStart.pointServicesHere()
    }

    /**
     * Builds and resumes a fresh launcher without following the activities it starts, so each test
     * inspects that one screen.
     */
    private fun launcher() = Robolectric.buildActivity(QmLaunchActivity::class.java).setup().get()

    @Test
    fun userTypeFollowsTheStoredVersionAndFirstLaunchIsReportedOnce() {
        // With no stored version the first launch counts as NEW, and the second, seeing the
        // version the first stored, counts as NORMAL; an older stored '0.0.1' makes the third
        // UPGRADE and is replaced by the current version.
        launcher()
        assertEquals(UpdateType.NEW.value, QmSettings.userType)
        launcher()
        assertEquals(UpdateType.NORMAL.value, QmSettings.userType)
        QmSettings.clientVersion = "0.0.1"
        launcher()
        assertEquals(UpdateType.UPGRADE.value, QmSettings.userType)
        assertEquals(DeviceUtils.getVersion(RuntimeEnvironment.getApplication()), QmSettings.clientVersion)

        // Three launches give three launch_app events, but first_use_launch_app appears only once,
        // from the NEW launch.
        assertEquals(1, c_2.events.count { it.id == "first_use_launch_app" })
        assertEquals(3, c_2.events.count { it.id == "launch_app" })
    }

    @Test
    fun deniedStorageShowsThePermissionDialogWhoseButtonClosesTheLauncher() {
        // Storage is not granted in this test, so the launcher asks for it.
        val activity = launcher()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Answers as a user denying every requested permission, using the request code the
        // launcher sent.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Idling runs any posted work before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(activity.isFinishing)
        // nextStartedActivity hands out one recorded intent per call, so the sequence ends at the
        // first null after covering every start, and none of them may be an app screen.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }
        assertTrue(started.none { it.startsWith("com.lemon") })
    }

    @Test
    fun anInterruptedRequestIsNoGrant() {
        val activity = launcher()
        // Empty arrays are what Android delivers when the request is interrupted; the launcher has
        // to treat this as a denial and show the same dialog.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }

    @Test
    fun tooLittleSpaceShowsTheWarningAndNothingElse() {
        // a file system with no free space at all
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc"))
        // With no free space the launcher has to stop before asking for permissions, setting the
        // user type or reporting anything, as the four asserts below check.
        val activity = launcher()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.fragmentManager.findFragmentByTag("nospace_warning_dialog_frg") as NoSpaceWarningDialog?)
        assertNull(shadowOf(activity).lastRequestedPermission)
        // A userType that is still 'unknown' shows that the version rules never ran.
        assertEquals("unknown", QmSettings.userType)
        assertTrue(c_2.events.isEmpty())
    }

    @Test
    fun aFailedUnzipOfTheBundledDataStillLeavesTheLauncher() {
        // Storage and phone state are granted so that the start is not held at a permission
        // request.
        AppStart.grantStorage()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // a file where the data's folder should be: nothing can be unpacked under it
        File(LmConstants.PATH_SOURCE).apply { deleteRecursively(); parentFile.mkdirs(); writeText("") }
        // Both launcher classes, the splash one and the one in the activity package, are followed
        // and must rest on gender choice despite the failed unpack; the class name labels a
        // failing assert.
        for (cls in listOf(QmLaunchActivity::class.java, com.lemon.qmoji.activity.QmLaunchActivity::class.java)) {
            assertEquals(cls.name, GenderChooseActivity::class.java, AppStart.follow(Robolectric.buildActivity(cls).setup().get()).javaClass)
        }
    }
}
