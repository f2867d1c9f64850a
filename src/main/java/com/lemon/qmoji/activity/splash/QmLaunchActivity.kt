/*
 * Serves as the launch screen, which first checks free storage and shows NoSpaceWarningDialog when
 * it is short. Otherwise it records the user type and version, reports launch events, initializes
 * share services, starts an emotion list sync and then asks for external storage read and write
 * permission. All later work runs only from the permission success callback: it fetches global
 * info, unzips the bundled data.zip when needed and rebuilds skeleton records and folders on a
 * background thread. It then moves on to EmojiMarketActivity or GenderChooseActivity. If
 * permission is denied, a dialog whose positive button finishes the launcher is shown instead.
 */
package com.lemon.qmoji.activity.splash

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.helper.realm.RealmHelper
import com.lemon.common.constant.LmConstants
import com.lemon.common.extension.exists
import com.lemon.common.extension.makeDir
import com.lemon.common.extension.setStatusBarVisible
import com.lemon.common.presenter.LmLauncherActivity
import com.lemon.common.util.DeviceUtils
import com.lemon.common.util.IOUtils
import com.lemon.common.util.ZipUtils
import com.lemon.common.util.buildPermissionDialog
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.GenderChooseActivity
import com.lemon.qmoji.activity.market.EmojiMarketActivity
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.api.getGlobalInfo
import com.lemon.qmoji.app.QmApplication
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.app.UpdateType
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.SkeletonDir
import com.lemon.qmoji.data.db.initSkeleton
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.share.FacebookInitializer
import com.lemon.qmoji.share.TwitterInitializer
import com.lemon.qmoji.share.WeiboHolder
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipInputStream

class QmLaunchActivity : LmLauncherActivity() {

    /**
     * Used only in goNextActivity, and only when isSpringDoggySwitchOn is set.
     */
    private val launchDelay: Long = 2000
    private val TAG = "QmlaunchActivity"


    override fun onCreate(savedInstanceState: Bundle?) {

        // Android applies a theme only to views inflated after setTheme, so it comes before
        // super.onCreate.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)
        setStatusBarVisible(false)
        // The background is loaded before the space check, so the warning dialog also appears over
        // the launcher image.
        loadBackground()

        if (IOUtils.checkSDcardSpaceAvailble(this)) {
            updateUserTypeAndVersion()
            reportLaunchEvent()
            initServices()
            SyncSourceManager.syncEmotionList {  }
            // Called last in this branch because the unzip and navigation chain starts from its
            // success callback.
            requestStoragePermission()
        } else {
            // show not enough space dialog
            val dialog = NoSpaceWarningDialog()
            dialog.show(fragmentManager, "nospace_warning_dialog_frg")
        }
    }

    /**
     * Both branches load into the same ImageView; only the drawable depends on the switch.
     */
    private fun loadBackground() = if (QmSettings.isSpringDoggySwitchOn) {
        Glide.with(this).load(R.drawable.bg_launcher_newyear)
                    .into(findViewById<ImageView>(ViewIds.ivBgLauncher))
    } else {
                Glide.with(this).load(R.drawable.bg_launcher)
                        .into(findViewById<ImageView>(ViewIds.ivBgLauncher))
    }


    private fun initServices() {
        QmojiPaths.pathAccessor.currentDirectory = QmSettings.etagCacheValue
        TwitterInitializer.init(applicationContext)
        FacebookInitializer.init(applicationContext)
        WeiboHolder.init(applicationContext)
    }

    private fun requestStoragePermission() {

        // Exactly one of the two callbacks decides what happens next: success continues setup,
        // failure stops at the permission dialog.
        requestPermission(
                arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )) {
            onSuccess {
                getGlobalInfo()
                unzipSourceData()
            }
            onFail { perms ->
                val dialog = buildPermissionDialog(this@QmLaunchActivity, perms)
                dialog.show()
                val btnGrant = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                // Replacing the positive button's listener makes a tap finish the launcher rather
                // than carry out the dialog's own action.
                btnGrant.setOnClickListener { finish() }
            }
        }
    }


    /**
     * Example: with dataZipVersion 3 and previewZipVers 2, the archive is unzipped even if the
     * data folder exists. With both at 3, the folder present and the bad flag clear, it goes
     * straight to goNextActivity.
     */
    private fun unzipSourceData() {
        // unzip the bundled data when it is newer, missing or marked bad
        if (QmojiPaths.pathAccessor.dataZipVersion > QmSettings.previewZipVers || !QmojiPaths.pathAccessor.dataPath.exists() || QmSettings.isDataResourceBad) {

            Log.i(TAG, "unZipSource start")
            // The asset is opened through the application context's AssetManager, buffered, then
            // read entry by entry as a zip stream.
            val stream = QmApplication.contextHolder.context.assets.open("data.zip")
            val zipStream = ZipInputStream(BufferedInputStream(stream))

            ZipUtils.unzip(zipStream, File(QmojiPaths.pathAccessor.dataPath), LmConstants.PATH_SOURCE, null) {
                // Both callbacks pass a null fourth argument. On failure, a log line is written
                // and the launcher moves on without the setup; the next launch unzips again.
                onSuccess {
                    Log.i(TAG, "zip source unzip success, start init local data")
                    // The bad flag is cleared as soon as unzipping succeeds, before initLocalData
                    // starts.
                    QmSettings.isDataResourceBad = false
                    initLocalData()
                }
                onFailure {
                    Log.e(TAG, it.message)
                    goNextActivity()
                }
            }
        } else {
            goNextActivity()
        }
    }

    private fun initLocalData() {
        // The Realm and file work runs off the main thread in doAsync, and navigation is posted
        // back with uiThread.
        doAsync {
            // All SkeletonDir records are deleted first, so the two initSkeleton calls rebuild the
            // set from empty.
            RealmHelper.deleteAll(SkeletonDir())
            initSkeleton(Gender.MALE)
            initSkeleton(Gender.FEMALE)
            applicationContext.getExternalFilesDir(null)

            makeDir(QmojiPaths.pathAccessor.pngPath)
            makeDir(QmojiPaths.pathAccessor.gifPath)
            makeDir(QmojiPaths.pathAccessor.storageFemalePath)
            makeDir(QmojiPaths.pathAccessor.storageMalePath)
            makeDir(QmojiPaths.pathAccessor.tempFemalePath)
            makeDir(QmojiPaths.pathAccessor.tempMalePath)

            // Android's media scanner skips a folder that holds a .nomedia file.
            IOUtils.makeNoMediaFile(LmConstants.PATH_SOURCE)

            // Recorded last. If setup stops earlier, dataZipVersion still exceeds previewZipVers
            // and the next launch unzips again.
            QmSettings.previewZipVers = QmojiPaths.pathAccessor.dataZipVersion
            uiThread {
                goNextActivity()
            }

        }
    }

    private fun goNextActivity() {
            Log.i("initLocalData", "goNextActivity + ${Thread.currentThread().id}")
        val nextCls: Class<*> =
                if (!QmSettings.isUnknowedGender && QmSettings.isFigureSaved) {
                    EmojiMarketActivity::class.java
                } else {
                    GenderChooseActivity::class.java
                }
        val intent = Intent(baseContext, nextCls)
        if (QmSettings.isSpringDoggySwitchOn) {
            // The start-and-finish block is handed to uithread together with launchDelay (2000)
            // instead of running at once.
            uithread(launchDelay) {
                startActivity(intent)
                finish()
            }
        } else {
            startActivity(intent)
            finish()
        }

    }

    private fun reportLaunchEvent() {

        // On the first launch both events are reported and the flag is cleared; later launches
        // report only launch_app.
        if (QmSettings.isFirstLaunch) {
            ReportManager.getInstance().report("first_use_launch_app", ShareTarget.UM, ShareTarget.TOUTIAO)
            QmSettings.isFirstLaunch = false
        }
        ReportManager.getInstance().report("launch_app", ShareTarget.UM, ShareTarget.TOUTIAO)
    }

    private fun updateUserTypeAndVersion() {
        val currentVersion = DeviceUtils.getVersion(this)
        // Example: stored "1.2" and current "1.3" give UPGRADE. The stored version then becomes
        // "1.3", so the next launch gives NORMAL. A stored "unknown" gives NEW.
        if (QmSettings.clientVersion == "unknown") {
            QmSettings.userType = UpdateType.NEW.value
        } else if (currentVersion == QmSettings.clientVersion) {
            QmSettings.userType = UpdateType.NORMAL.value

        } else {
            QmSettings.userType = UpdateType.UPGRADE.value

        }
        QmSettings.clientVersion = currentVersion
    }


    override fun getContentLayout() = R.layout.activity_launch
    override fun gotoActivity(params: Intent) {

    }

}
