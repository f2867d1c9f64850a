/*
 * Gson model of an upgrade notice; each field stays null when its key is absent. The @Expose marks
 * matter only when Gson is built to exclude unmarked fields.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpgradeInfo {
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("content")
    @Expose
    var content: String? = null
    @SerializedName("downloadurl")
    @Expose
    var downloadurl: String? = null
    @SerializedName("level")
    @Expose
    var level: Int? = null
    @SerializedName("warntype")
    @Expose
    var warntype: Int? = null
    @SerializedName("apkmd5")
    @Expose
    var apkmd5: String? = null
}
