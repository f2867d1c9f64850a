/*
 * Represents one shared resource pack that is filled from JSON by Gson, stored as a Realm object
 * and passed between Android components as a Parcelable. The server fields sit next to local
 * download state and the folder the pack was unpacked into. savePath and updateDownloadStatus
 * write changes through SyncSourceManager by pack id, so id must be set before they are called.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.lemon.qmoji.data.response.emotion

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lemon.common.extension.exists
import com.lemon.qmoji.data.source.SyncSourceManager

import io.realm.RealmObject

/**
 * 共享资源包
 */
open class SharedPacInfo : RealmObject, Parcelable {
    /**
     * Realm needs a no-argument constructor to create managed instances, and the Parcel
     * constructor delegates to it.
     */
    constructor() : super()

    @SerializedName("ver")
    @Expose
    var ver: Long = 0

    @SerializedName("id")
    @Expose
    var id: Long = 0

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("gender")
    @Expose
    var gender: String? = null

    @SerializedName("bodilyform")
    @Expose
    var bodilyform: String? = null

    @SerializedName("file")
    @Expose
    var file: String? = null

    //是否下载之类的状态
    var downloadStatus: Int = 0
    var downloadTime: Long = 0

    //记录解压到的文件夹
    var path: String? = null

    /**
     * Reads ver, id, name, gender, bodilyform, file, downloadStatus, downloadTime and path in the
     * same order writeToParcel writes them; any change to one side must be made on the other.
     */
    constructor(parcel: Parcel) : this() {
        ver = parcel.readLong()
        id = parcel.readLong()
        name = parcel.readString()
        gender = parcel.readString()
        bodilyform = parcel.readString()
        file = parcel.readString()
        downloadStatus = parcel.readInt()
        downloadTime = parcel.readLong()
        path = parcel.readString()
    }

    fun isNeedDownload(): Boolean {
        // A null path means the pack was never unpacked, so the result is true; otherwise a
        // download is needed only when exists reports the folder missing.
        return path?.let { !exists(it) } ?: true
    }

    /**
     * Only the stored record for this id is updated; the in-memory downloadStatus field is left as
     * it is.
     */
    fun updateDownloadStatus(status: DownloadStatus) {
        SyncSourceManager.updateSharedPacDownloadStatus(id, status.status)
    }

    /**
     * Uses the id argument instead of this.id, so it can update another pack's record through any
     * instance.
     */
    fun updateDownloadStatus(id: Long, status: DownloadStatus) {
        SyncSourceManager.updateSharedPacDownloadStatus(id, status.status)
    }

    /**
     * Sets the field on this object and also persists it, so later isNeedDownload calls and the
     * stored record agree.
     */
    fun savePath(path: String) {
        this.path = path
        SyncSourceManager.updateSharedPacPath(id, path)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ver)
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(gender)
        parcel.writeString(bodilyform)
        parcel.writeString(file)
        parcel.writeInt(downloadStatus)
        parcel.writeLong(downloadTime)
        parcel.writeString(path)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SharedPacInfo> {
        override fun createFromParcel(parcel: Parcel): SharedPacInfo {
            return SharedPacInfo(parcel)
        }

        override fun newArray(size: Int): Array<SharedPacInfo?> {
            return arrayOfNulls(size)
        }
    }
}
