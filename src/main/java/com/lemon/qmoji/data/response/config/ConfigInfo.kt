/*
 * Holds the app config flag together with a banner image url and link url, and isSwitchOn reads
 * the flag.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConfigInfo {
    @SerializedName("meng_dog_flag")
    @Expose
    var doggyFlag: Int? = null
    @SerializedName("banner_url")
    @Expose
    var bannerUrl: String? = null
    @SerializedName("banner_link")
    @Expose
    var bannerLinkUrl: String? = null

    /**
     * Returns true only when meng_dog_flag is exactly 1; null, 0 or 2 all give false.
     */
    fun isSwitchOn(): Boolean {
        return doggyFlag != null && doggyFlag == 1
    }
}
