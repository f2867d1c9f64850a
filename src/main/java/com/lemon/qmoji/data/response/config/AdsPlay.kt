/*
 * Describes the "play" object of an AdsCd entry: its size, gif flag, url and html_url, the type
 * and callbacktype codes, and a placement given by loc_left and loc_down.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AdsPlay {
    @SerializedName("callbacktype")
    @Expose
    var callbacktype: Int? = null
    @SerializedName("height")
    @Expose
    var height: Int? = null
    @SerializedName("html_url")
    @Expose
    var htmlUrl: String? = null
    @SerializedName("isgif")
    @Expose
    var isgif: Boolean? = null
    /**
     * Read as Double, so fractional JSON numbers are kept here, while a fraction in the Int fields
     * fails the parse.
     */
    @SerializedName("loc_down")
    @Expose
    var locDown: Double? = null
    @SerializedName("loc_left")
    @Expose
    var locLeft: Double? = null
    @SerializedName("type")
    @Expose
    var type: Int? = null
    @SerializedName("url")
    @Expose
    var url: String? = null
    @SerializedName("width")
    @Expose
    var width: Int? = null

}
