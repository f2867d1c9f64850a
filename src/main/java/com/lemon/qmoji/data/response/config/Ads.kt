/*
 * Ads section of ConfigMap, holding a list of AdsCd entries, one AdsCm object and an integer "cv",
 * all nullable.
 */
package com.lemon.qmoji.data.response.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Ads {


    /**
     * This list is null rather than empty when its key is absent, so check it before iterating.
     */
    @SerializedName("cd")
    @Expose
    var cd: List<AdsCd>? = null
    @SerializedName("cm")
    @Expose
    var cm: AdsCm? = null
    @SerializedName("cv")
    @Expose
    var cv: Int? = null


}
