/*
 * Gson model for one entry in the components lists of Head and Bodily.
 */
package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Component {

    /**
     * Every field is lateinit, so each key must be present in the JSON before any field is read.
     */
    @SerializedName("typeid")
    @Expose
    lateinit var typeid: String

    @SerializedName("display")
    @Expose
    lateinit var display: String

    @SerializedName("assets")
    @Expose
    lateinit var assets: List<Asset>

    @SerializedName("formpath")
    @Expose
    lateinit var formpath: String

}
