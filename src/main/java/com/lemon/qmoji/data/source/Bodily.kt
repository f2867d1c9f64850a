/*
 * Gson model whose components list stays empty unless the JSON provides "components".
 */
package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Bodily {
    @SerializedName("components")
    @Expose
    var components: List<Component> = ArrayList()

}
