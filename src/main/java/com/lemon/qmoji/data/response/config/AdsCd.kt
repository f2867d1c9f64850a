/*
 * Describes one entry of the Ads "cd" list: nested AdsPlay and AdsSkip objects plus daily and
 * total counts, start, end and last times, size, gif flag, name and url. Every field is nullable
 * and stays null when its key is missing.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AdsCd {

    /**
     * Each nested object is parsed by its own class.
     */
    @SerializedName("play")
    @Expose
    var adsPlay: AdsPlay? = null
    @SerializedName("skip")
    @Expose
    var adsSkip: AdsSkip? = null
    @SerializedName("dailycount")
    @Expose
    var dailycount: Int? = null
    /**
     * The times are read as Int, so a JSON value with a fraction or beyond Int range makes Gson
     * fail the whole parse.
     */
    @SerializedName("endtime")
    @Expose
    var endtime: Int? = null
    @SerializedName("height")
    @Expose
    var height: Int? = null
    @SerializedName("isgif")
    @Expose
    var isgif: Boolean? = null
    @SerializedName("lasttime")
    @Expose
    var lasttime: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("starttime")
    @Expose
    var starttime: Int? = null
    @SerializedName("totalcount")
    @Expose
    var totalcount: Int? = null
    @SerializedName("url")
    @Expose
    var url: String? = null
    @SerializedName("width")
    @Expose
    var width: Int? = null

}
