/*
 * Ads "cm" object with an integer "background_time" and a string "url_prefix", both null when
 * absent.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AdsCm {
    @SerializedName("background_time")
    @Expose
    var backgroundTime: Int? = null
    @SerializedName("url_prefix")
    @Expose
    var urlPrefix: String? = null

}
