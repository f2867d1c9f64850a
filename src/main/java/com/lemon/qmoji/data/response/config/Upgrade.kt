/*
 * Upgrade section of ConfigMap, with an integer "cv" defaulting to 0 and an UpgradeInfo under
 * "cd".
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Upgrade {

    @SerializedName("cv")
    @Expose
    var cv: Int = 0

    @SerializedName("cd")
    @Expose
    var upgradeInfo: UpgradeInfo? = null

}
