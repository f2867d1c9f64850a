/*
 * Top of the global config chain: BaseResponse status fields, then data, then config_map.
 */
package com.lemon.qmoji.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GlobalConfigResponse : BaseResponse() {

    @SerializedName("data")
    @Expose
    var data: GlobalConfigData? = null

}
