/*
 * Gson root of the bodily index file that readBodilyForm returns, or returns empty if the file is
 * absent.
 */
package com.lemon.qmoji.data.source

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BodilySkeleton {
    @SerializedName("skeletons")
    @Expose
    var skeletons: List<Skeleton> = ArrayList()

}
