package com.lemon.qmoji.data.response.emotion

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Top-level Gson shape of the sticker list response, holding the resource version, a URL prefix
 * and the StickerInfo entries under "list".
 */
class StickerResponse {
    @SerializedName("res_ver")
    @Expose
    var resVer: Int? = null

    @SerializedName("urlpre")
    @Expose
    var urlpre: String? = null

    @SerializedName("list")
    @Expose
    var gifModelList: MutableList<StickerInfo> = mutableListOf()
}
