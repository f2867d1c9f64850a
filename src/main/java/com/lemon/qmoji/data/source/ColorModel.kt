/*
 * Gson model for a color set: nested string lists of colors, optional keys and version, plus type,
 * aftertypeid and display.
 */
package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ColorModel {
    /**
     * Each lateinit field here throws on access if the JSON lacked its key.
     */
    @SerializedName("colors")
    @Expose
    lateinit var colors: List<List<String>>

    @SerializedName("keys")
    @Expose
    val keys: List<String>? = null


    @SerializedName("type")
    @Expose
    lateinit var type: String

    @SerializedName("version")
    @Expose
    val version: String? = null

    @SerializedName("aftertypeid")
    @Expose
    lateinit var aftertypeid: String

    @SerializedName("display")
    @Expose
    lateinit var display: String
}
