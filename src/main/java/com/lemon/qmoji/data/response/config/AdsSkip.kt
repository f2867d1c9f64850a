/*
 * Describes the "skip" object of an AdsCd entry, with size, gif flag, url and a placement from
 * loc_left, loc_down and loc_square.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AdsSkip {

    @SerializedName("height")
    @Expose
    var height: Int? = null

    @SerializedName("isgif")
    @Expose
    var isgif: Boolean? = null
    @SerializedName("loc_down")
    @Expose
    var locDown: Double? = null
    @SerializedName("loc_left")
    @Expose
    var locLeft: Double? = null
    /**
     * loc_square is an Int while loc_left and loc_down are Doubles, so only those two accept
     * fractional values.
     */
    @SerializedName("loc_square")
    @Expose
    var locSquare: Int? = null
    @SerializedName("url")
    @Expose
    var url: String? = null
    @SerializedName("width")
    @Expose
    var width: Int? = null

}
