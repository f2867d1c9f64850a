/*
 * Gson root of the head index file that readHeadForm returns, with components defaulting to an
 * empty list.
 */
package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Head {

    @SerializedName("components")
    @Expose
    var components: List<Component> = ArrayList()

}
