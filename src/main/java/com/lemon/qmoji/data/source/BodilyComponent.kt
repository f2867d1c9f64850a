/*
 * Gson model for one bodily component, with nullable type, height and width, plus an assets list.
 */
package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BodilyComponent {
    @SerializedName("type")
    @Expose
    val type: String? = null

    @SerializedName("height")
    @Expose
    val height: Int? = null

    @SerializedName("width")
    @Expose
    val width: Int? = null

    /**
     * Must come from the JSON, because reading it before Gson sets it throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("assets")
    @Expose
    lateinit var assets: List<BodilyAsset>

}
