/*
 * Wraps the list of ConfigItem entries read from the JSON "cts" array.
 */
package com.lemon.qmoji.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GlobalConfigModel {

    /**
     * Starts as an empty list, so a missing "cts" key leaves it empty, not null.
     */
    @SerializedName("cts")
    @Expose
    var configItems: MutableList<ConfigItem> = mutableListOf()
}
