package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One skeleton of a body form: its folder is relative to the skeletons folder of [gender].
 */
class BodilyAsset {
    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("gender")
    @Expose
    var gender: String? = null

    @SerializedName("path")
    @Expose
    var path: String? = null
}
