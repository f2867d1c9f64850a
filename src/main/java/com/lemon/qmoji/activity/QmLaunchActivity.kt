/*
 * Launch screen that goes full screen, starts an emotion-list sync and then asks for storage and
 * phone-state permissions in sequence. Once both are granted it unzips the bundled data.zip asset
 * when its version is newer than the stored one, rebuilds skeleton records and data directories on
 * a background thread, and opens the next screen. Denying either permission shows a dialog whose
 * positive button closes the activity.
 */
package com.lemon.qmoji.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.helper.realm.RealmHelper
import com.lemon.common.constant.LmConstants
import com.lemon.common.extension.enterFullScreenMode
import com.lemon.common.extension.isFullScreenSupported
import com.lemon.common.extension.makeDir
import com.lemon.common.presenter.LmLauncherActivity
import com.lemon.common.util.IOUtils
import com.lemon.common.util.ZipUtils
import com.lemon.common.util.buildPermissionDialog
import com.lemon.qmoji.R
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths as QmPaths
import com.lemon.qmoji.activity.market.EmojiMarketActivity
import com.lemon.qmoji.api.getGlobalInfo
import com.lemon.qmoji.app.QmApplication
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.SkeletonDir
import com.lemon.qmoji.data.db.initSkeleton
import com.lemon.qmoji.data.source.SyncSourceManager
import com.tencent.mars.xlog.Log
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipInputStream

class QmLaunchActivity: LmLauncherActivity() {

    private val TAG: String = "QmlaunchActivity"

    override fun getContentLayout() = R.layout.activity_launch

    /**
     * Left empty; navigation goes through goNextActivity instead.
     */
    override fun gotoActivity(params: Intent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFullScreenSupported()) {
            enterFullScreenMode()
        }

        // The sync runs alongside the permission flow; its result is only logged and never gates
        // navigation.
        SyncSourceManager.syncEmotionList {
            onSuccess { Log.i(TAG, "syncEmotionList succ") }
            onFailure { Log.e(TAG, it.message)}
        }
        requestStartupPermissions()
    }


    private fun requestStartupPermissions() {
        requestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            onSuccess {
                // Phone-state is requested only after storage is granted, so the two prompts
                // always appear in this order.
                requestPermission(arrayOf(Manifest.permission.READ_PHONE_STATE)) {
                    onSuccess {
                        //unzip preview/source zip package
                        unzipSource()
                        //fetch global config info
                        getGlobalInfo()
                    }
                    onFail {
                        //show the missing permissions and exit on confirm
                        buildPermissionDialog(it).apply {
                            show()
                            getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { finish() }
                        }
                    }
                }
            }
            onFail {
                // Same exit dialog as the phone-state denial path.
                buildPermissionDialog(it).apply {
                    show()
                    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { finish() }
                }
            }
        }
    }


    private fun initLocalData() {

        // Realm work and directory creation run off the main thread; uiThread switches back before
        // startActivity.
        doAsync {
            //build the skeletons
            RealmHelper.deleteAll(SkeletonDir())
            // All existing skeleton rows are deleted just before this, so both genders are rebuilt
            // from scratch on every run.
            initSkeleton(Gender.MALE)
            initSkeleton(Gender.FEMALE)

            applicationContext.getExternalFilesDir(null)
            //setup global data directory
            QmPaths.emojiDir.makeDir()
            QmPaths.cacheDir.makeDir()
            QmPaths.stickerDir.makeDir()
            QmPaths.thumbnailDir.makeDir()
            QmPaths.fontDir.makeDir()
            QmPaths.tempDir.makeDir()

            // A .nomedia file keeps Android's media scanner from indexing the unzipped sources.
            IOUtils.makeNoMediaFile(LmConstants.PATH_SOURCE)
            uiThread {
                goNextActivity()
            }
        }
    }

    private fun goNextActivity() {
        Log.i("initLocalData", "goNextActivity + ${Thread.currentThread().id}")
        // An unknown gender or an unsaved figure leads to GenderChooseActivity; only a known
        // gender with a saved figure opens EmojiMarketActivity.
        startActivity(

                if (QmSettings.isUnknowedGender || !QmSettings.isFigureSaved) Intent(baseContext, GenderChooseActivity::class.java)
                else Intent(baseContext, EmojiMarketActivity::class.java))

        // Finishing removes the launch screen, so Back does not return to it.
        finish()
    }


    private fun unzipSource() {
        // For example, bundled version 3 against stored version 2 unzips; equal versions skip
        // straight to navigation, and initLocalData then never runs.
        if (QmPaths.sourceZipVersion > QmSettings.previewZipVers) {
            Log.i(TAG, "unZipSource start")

            val zipInputStream = ZipInputStream(BufferedInputStream(QmApplication.context.assets.open("data.zip")))
            ZipUtils.unzip(zipInputStream, File(QmPaths.sourceDir), LmConstants.PATH_SOURCE, null) {
                onSuccess {
                    // The version is stored only on success, so a failed unzip is retried on the
                    // next launch.
                    QmSettings.previewZipVers = QmPaths.sourceZipVersion
                    //unzip data.zip success
                    Log.i(TAG, "zip source unzip success, start init local data")
                    initLocalData()
                }
                onFailure {
                    Log.e(TAG, it.message)
                    // Navigation still goes ahead after a failed unzip, with the local data left
                    // uninitialised.
                    goNextActivity()
                }
            }

        } else {
            goNextActivity()
        }
    }
}
