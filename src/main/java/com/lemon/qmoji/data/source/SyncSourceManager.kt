/*
 * Syncs the sticker catalogue from a CDN endpoint into the local Realm store, and serves queries
 * and per-row updates on that store. syncEmotionList saves the caller's callbacks and checks
 * syncStatus and the last sync time in QmSettings before calling requestStickerList. On a usable
 * response, background work clears the list directory, saves the time and URL prefix, and replaces
 * every stored StickerInfo. Success is then reported on the UI thread. Each update method opens
 * its own Realm instance and transaction.
 */
package com.lemon.qmoji.data.source

import com.helper.realm.RealmHelper
import com.lemon.common.extension.removeListFiles
import com.lemon.common.net.HttpApi
import com.lemon.qmoji.activity.market.ResultCallbacks
import com.lemon.qmoji.api.CdnApi
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.response.emotion.SharedPacInfo
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.lemon.qmoji.data.response.emotion.StickerResponse
import com.tencent.mars.xlog.Log
import io.realm.Realm
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object SyncSourceManager {

    private var TAG = "SyncSourceManager"

    /**
     * 24*60*60*1000 is 86,400,000 ms, one day.
     */
    private var SYNC_EMOTION_INTERVAL: Long = 24 * 60 * 60 * 1000//同步表情单图素材时间间隔,防止频繁请求
    /**
     * UPDATING blocks overlapping requests. A failure resets it to NOT_UPDATE. UPDATE_DONE does
     * not block later calls; only the time check does.
     */
    private var syncStatus = SyncStatus.NOT_UPDATE

    /**
     * Each call to syncEmotionList replaces this, so only the latest caller hears the outcome,
     * including that of a request started earlier.
     */
    private var mCallback: ResultCallbacks<List<StickerInfo>, Exception>? = null


    fun syncEmotionList(block: ResultCallbacks<List<StickerInfo>, Exception>.() -> Unit) {
        mCallback = ResultCallbacks<List<StickerInfo>, Exception>().apply(block)

        // Example: last sync at T and a call at T+23h gives 82,800,000 < 86,400,000, so no request
        // is made.
        if (syncStatus != SyncStatus.UPDATING && System.currentTimeMillis() - QmSettings.lastUpdateEmotionTime >= SYNC_EMOTION_INTERVAL) {
            syncStatus = SyncStatus.UPDATING
            // start requesting
            requestStickerList()
        } else {
            // A skipped sync is reported as a failure carrying "no need to update!", not as a
            // separate outcome.
            mCallback?.notifyFailure(Exception("no need to update!"))
            Log.i(TAG, "not need to update!")
        }
    }

    private fun requestStickerList() {
        HttpApi.getApi(CdnApi::class.java)?.emotionList()?.enqueue(object : Callback<StickerResponse> {
            override fun onResponse(call: Call<StickerResponse>?, response: Response<StickerResponse>?) {
                // Both an HTTP success and a non-null urlpre are required; anything else takes the
                // failure branch below.
                if (response?.isSuccessful!! && response.body()?.urlpre != null) {
                    Log.i(TAG, "requestEmotionList->response:${response.body()?.toString()}")

                    //update sync status
                    syncStatus = SyncStatus.UPDATE_DONE

                    // The status is already UPDATE_DONE while this block runs off the calling
                    // thread.
                    this@SyncSourceManager.doAsync {
                        QmojiPaths.listDir().removeListFiles()

                        //update the LastUpdateEmotionTime
                        QmSettings.lastUpdateEmotionTime = System.currentTimeMillis()
                        val stickerResult = response.body()
                        QmSettings.stickerUrlPrefix = stickerResult?.urlpre!!
                        Log.i(TAG, "urlpre is ${stickerResult?.urlpre}")

                        val stickerList = stickerResult.gifModelList
                        stickerList?.forEach {
                            Log.d(TAG, "stickerList is ${it.id}")
                        }

                        // Rows are replaced wholesale, so path and download fields set by the
                        // update methods below carry over only if the response has them.
                        updateLocalStickerList(stickerList)

                        // Success is delivered on the UI thread, with the same list that was
                        // stored.
                        uiThread { mCallback?.notifySuccess(stickerList) }
                    }
                } else {
                    syncStatus = SyncStatus.NOT_UPDATE
                    // lastUpdateEmotionTime is left unchanged, so the next call may retry at once.
                    mCallback?.notifyFailure(Exception(response.message()))
                    Log.e(TAG, response.message())
                }
            }

            override fun onFailure(call: Call<StickerResponse>?, t: Throwable?) {
                syncStatus = SyncStatus.NOT_UPDATE
                mCallback?.notifyFailure(Exception(t?.message))
                Log.e(TAG, t?.message)
            }
        })
    }

    /**
     * 用新数据替换本地全部表情单图素材
     */
    internal fun updateLocalStickerList(newData: List<StickerInfo>?) {
        // Every StickerInfo is removed before newData is inserted, so the table holds only the
        // latest response.
        RealmHelper.deleteAll(StickerInfo())

        RealmHelper.insertAll(newData)
    }

    fun queryStickerList(gender: String, bodilyform: String): List<StickerInfo> {
        Log.i(TAG, "queryStickerList-> gender:$gender; bodilyform:$bodilyform")

        // Both filters must match, and results come back ordered by rankid.
        return RealmHelper.queryList(StickerInfo()) {
            equalTo("gender", gender)
            equalTo("bodilyform", bodilyform)
            sort("rankid")
        }
    }

    fun queryStickerById(id: Long): StickerInfo? {
        Log.i(TAG, "queryStickerById-> id:$id")
        return RealmHelper.queryObject(StickerInfo()) {
            equalTo("id", id)
        } as StickerInfo?
    }

    fun queryFirstSticker(): StickerInfo? = RealmHelper.queryFirst(StickerInfo()) as StickerInfo?

    fun updateStickerDownloadStatus(stickerId: Long, status: Int) {
        // use closes the instance afterwards. If no row has the id, entity is null and an empty
        // transaction is committed.
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            val entity = realm.where(StickerInfo::class.java).equalTo("id", stickerId).findFirst()

            entity?.downloadStatus = status

            // The time is stamped on every call, even if the status is unchanged.
            entity?.downloadTime = System.currentTimeMillis()
            realm.commitTransaction()
        }
    }

    fun updateSharedPacDownloadStatus(stickerId: Long, status: Int) {
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            val entity = realm.where(SharedPacInfo::class.java).equalTo("id", stickerId).findFirst()

            entity?.downloadStatus = status

            entity?.downloadTime = System.currentTimeMillis()
            realm.commitTransaction()
        }
    }

    /**
     * Returns null when no SharedPacInfo has the id.
     */
    fun getSharePacDownloadStatus(sharedPacId: Long): Int? {
        return (RealmHelper.queryObject(SharedPacInfo()) {
            equalTo("id", sharedPacId)
        } as SharedPacInfo?)?.downloadStatus
    }

    fun updateStickerPath(stickerId: Long, path: String, isZH: Boolean) {
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            val entity = realm.where(StickerInfo::class.java).equalTo("id", stickerId).findFirst()
            // isZH picks whether the path goes to path or pathEn; the other field is left as it
            // was.
            if (isZH) {
                entity?.path = path
            } else {
                entity?.pathEn = path
            }
            realm.commitTransaction()
        }
    }

    fun updateSharedPacPath(sharedPacId: Long, path: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            val entity = realm.where(SharedPacInfo::class.java).equalTo("id", sharedPacId).findFirst()
            // As above, a missing row means nothing is written.
            entity?.path = path
            realm.commitTransaction()
        }
    }


}
