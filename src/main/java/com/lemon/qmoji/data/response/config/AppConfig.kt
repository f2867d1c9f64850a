/*
 * App config section, holding a ConfigInfo under JSON key "cd" and an integer "cv" that defaults
 * to 0.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppConfig {

    @SerializedName("cd")
    @Expose
    var configInfo: ConfigInfo? = null
    @SerializedName("cv")
    @Expose
    var cv: Int = 0

}
