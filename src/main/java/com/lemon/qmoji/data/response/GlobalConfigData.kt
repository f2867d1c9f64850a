/*
 * Middle layer of the global config reply, which unwraps the "config_map" object into a ConfigMap.
 */
package com.lemon.qmoji.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GlobalConfigData {

    @SerializedName("config_map")
    @Expose
    var configMap: ConfigMap? = null
}
