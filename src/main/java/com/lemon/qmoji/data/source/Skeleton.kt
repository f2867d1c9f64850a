/*
 * Gson model for one entry of BodilySkeleton, with nullable display and bodilyform and a required
 * components list.
 */
package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Skeleton {
    @SerializedName("display")
    @Expose
    val display: String? = null

    @SerializedName("bodilyform")
    @Expose
    val bodilyForm: String? = null

    @SerializedName("components")
    @Expose
    lateinit var components: List<BodilyComponent>
}
