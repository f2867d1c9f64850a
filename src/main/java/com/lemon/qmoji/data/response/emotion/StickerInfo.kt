/*
 * Describes one sticker as sent by the server, stored by Realm and passed through Parcel. It keeps
 * separate Chinese and English pack URLs and unpacked folders, and picks one by DeviceUtils.isZH
 * at each call. needDownload checks for pack.rc in the chosen folder. getSpinePathList joins that
 * folder with the folder of each shared pack. Status and path changes are written through
 * SyncSourceManager by sticker id. spinePathArray is skipped by Realm but still carried through
 * the Parcel.
 */
package com.lemon.qmoji.data.response.emotion

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lemon.common.extension.exists
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.app.MediaType
import com.lemon.qmoji.app.QmApplication
import com.lemon.qmoji.data.source.SyncSourceManager

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class StickerInfo : RealmObject, Parcelable {
    constructor() : super()

    @SerializedName("ver")
    @Expose
    var ver: Long = 0

    @SerializedName("id")
    @Expose
    var id: Long = 0
    /**
     * Decimal text of id; for example, id 42 gives "42".
     */
    val stringID: String
        get() = "$id"

    @SerializedName("rankid")
    @Expose
    var rankid: Int = 0

    @SerializedName("gender")
    @Expose
    var gender: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("bodilyform")
    @Expose
    var bodilyform: String? = null

    @SerializedName("designwidth")
    @Expose
    var designwidth: Int = 0

    @SerializedName("designheight")
    @Expose
    var designheight: Int = 0

    @SerializedName("outputheight")
    @Expose
    var outputheight: Int = 0

    @SerializedName("outputwidth")
    @Expose
    var outputwidth: Int = 0

    @SerializedName("outputtype")
    @Expose
    var outputtype: Int = 0

    /*
    地址分为两种，中文地址，和英文地址，系统如果是英文会加载英文地址中的素材包
     */
    @SerializedName("file")
    @Expose
    var file: String? = null

    @SerializedName("file_en")
    @Expose
    var fileEn: String? = null

    @SerializedName("sharedpac")
    @Expose
    var sharedpac: RealmList<SharedPacInfo>? = null

    var tag: String? = null

    //是否下载之类的状态
    var downloadStatus: Int = 0
    var downloadTime: Long = 0

    //记录解压到的文件夹，中文和英文各用一个字段
    var path: String? = null
    var pathEn: String? = null

    //缓存的路径列表，不存数据库
    @Ignore
    var spinePathArray: List<String>? = null

    //按系统语言检查对应文件夹下是否已有pack.rc
    fun needDownload(): Boolean {
        // The language is read on every call, so switching the system language changes which
        // folder is checked.
        val isCh = DeviceUtils.isZH(QmApplication.contextHolder.context)
        return if (isCh) {
            !exists("$path/pack.rc")
        } else {
            !exists("$pathEn/pack.rc")
        }
    }

    fun updateDownloadStatus(status: DownloadStatus) {
        SyncSourceManager.updateStickerDownloadStatus(id, status.status)
    }

    //下载完成后，需要存储文件夹，和是否为中文来区分
    fun savePath(path: String, isZH: Boolean) {
        if (isZH) {
            this.path = path
        } else {
            pathEn = path
        }
        SyncSourceManager.updateStickerPath(id, path, isZH)
    }

    fun getSpinePathList(): List<String> {
        val isZH = DeviceUtils.isZH(QmApplication.contextHolder.context)
        // A cached list is returned as it is; a list built below is not cached, so it is rebuilt
        // on each call.
        if (spinePathArray != null) {
            return this.spinePathArray ?: mutableListOf<String>()
        }

        // Example: Chinese system, path "/a", shared packs with paths "/b" and null gives ["/a",
        // "/b", ""]. A missing language folder is left out, but every shared pack adds one entry.
        return mutableListOf<String>().apply {
            if (isZH) {
                path?.let {
                    add(it)
                }
            } else {
                pathEn?.let {
                    add(it)
                }
            }

            sharedpac?.forEach {
                // A null shared path becomes "", so there is exactly one entry per item in
                // sharedpac.
                add(it?.path ?: "")
            }
        }
    }


    /**
     * True only when outputtype equals MediaType.GIF's value.
     */
    val isGIF: Boolean get() = this.outputtype == MediaType.GIF.value

    /**
     * The field order here must match the Parcel constructor exactly, including spinePathArray
     * written last.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ver)
        parcel.writeLong(id)
        parcel.writeInt(rankid)
        parcel.writeString(gender)
        parcel.writeString(name)
        parcel.writeString(bodilyform)
        parcel.writeInt(designwidth)
        parcel.writeInt(designheight)

        parcel.writeInt(outputheight)
        parcel.writeInt(outputwidth)
        parcel.writeInt(outputtype)

        parcel.writeString(file)
        parcel.writeString(fileEn)
        parcel.writeInt(downloadStatus)
        parcel.writeLong(downloadTime)
        parcel.writeString(path)
        parcel.writeString(pathEn)
        parcel.writeString(tag)
        parcel.writeStringList(spinePathArray)
    }

    constructor(parcel: Parcel) : this() {
        ver = parcel.readLong()
        id = parcel.readLong()
        rankid = parcel.readInt()
        gender = parcel.readString()
        name = parcel.readString()
        bodilyform = parcel.readString()
        designwidth = parcel.readInt()
        designheight = parcel.readInt()

        outputheight = parcel.readInt()
        outputwidth = parcel.readInt()
        outputtype = parcel.readInt()

        file = parcel.readString()
        fileEn = parcel.readString()
        downloadStatus = parcel.readInt()
        downloadTime = parcel.readLong()
        path = parcel.readString()
        pathEn = parcel.readString()
        tag = parcel.readString()

        // A null list written by writeStringList is read back as null, so the cache stays unset
        // after unparceling.
        spinePathArray = parcel.createStringArrayList()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StickerInfo> {
        override fun createFromParcel(parcel: Parcel): StickerInfo {
            return StickerInfo(parcel)
        }

        override fun newArray(size: Int): Array<StickerInfo?> {
            return arrayOfNulls(size)
        }
    }
}
