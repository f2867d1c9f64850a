/*
 * Holds one entry of the GlobalConfigModel list, pairing the JSON string "ct" with the integer
 * "cv"; either stays null when absent.
 */
package com.lemon.qmoji.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConfigItem {

    @SerializedName("ct")
    @Expose
    var ct: String? = null
    @SerializedName("cv")
    @Expose
    var cv: Int? = null

}
