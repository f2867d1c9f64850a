/*
 * Groups the three sections found under "config_map", namely ads, upgrade and appconfig, reached
 * through GlobalConfigResponse, then data, then configMap; each is null when its key is missing.
 */
package com.lemon.qmoji.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lemon.qmoji.data.response.config.Ads
import com.lemon.qmoji.data.response.config.AppConfig
import com.lemon.qmoji.data.response.config.Upgrade

class ConfigMap {

    @SerializedName("ads")
    @Expose
    var ads: Ads? = null
    @SerializedName("upgrade")
    @Expose
    var upgrade: Upgrade? = null
    @SerializedName("appconfig")
    @Expose
    var appConfig: AppConfig? = null
    /**
     * Ads, Upgrade and AppConfig as shown do not override toString, so each prints as its class
     * name and hash code.
     */
    override fun toString(): String {
        return "ConfigMap(ads=$ads, upgrade=$upgrade, appConfig=$appConfig)"
    }


}
