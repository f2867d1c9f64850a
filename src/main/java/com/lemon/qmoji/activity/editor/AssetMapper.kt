/*
 * Loads the clothing index for the current body shape, and sorts its assets into a list and a
 * lookup map. The stored bodily form picks an asset folder, and for the normal form the stored
 * gender picks it too. That folder's index.json is parsed with Gson. Components whose typeid
 * starts with the BODY part value add their assets to the list. All other components add
 * name-to-id entries to the map. Any exception marks the data as bad and closes every activity.
 */
package com.lemon.qmoji.activity.editor

import com.google.gson.Gson
import com.lemon.common.ActivityMgr
import com.lemon.qmoji.app.BodyPart
import com.lemon.qmoji.app.BodyShape
import com.lemon.qmoji.app.BodyTrait
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.source.Asset
import com.lemon.qmoji.data.source.Bodily
import com.tencent.mars.xlog.Log
import java.io.FileReader

object AssetMapper {


    /**
     * Fills the collections the caller passes in without clearing them, so repeat calls append. A
     * duplicate map key overwrites the earlier id.
     */
    fun loadClothAssets(clothAssetMap: HashMap<String, Int>, clothAssets: MutableList<Asset>) {
        val gson = Gson()
        val bodilyForm = QmSettings.bodilyForm
        // Forms are checked in this order and the first match wins; normal is the only form that
        // also depends on gender.
        val path = when {
            bodilyForm == BodyShape.FAT.value -> {
                QmojiPaths.pathAccessor.fatPath()
            }

            bodilyForm == BodyShape.STRONG.value -> {
                QmojiPaths.pathAccessor.strongPath()
            }

            bodilyForm == BodyTrait.HOT.value -> {
                QmojiPaths.pathAccessor.hotPath()
            }

            bodilyForm == BodyTrait.CHUBBINESS.value -> {
                QmojiPaths.pathAccessor.chubbinessPath()
            }

            bodilyForm == BodyTrait.NORMAL.value -> {
                if (QmSettings.gender == Gender.MALE.value) QmojiPaths.pathAccessor.maleNormalPath() else QmojiPaths.pathAccessor.femaleNormalPath()
            }
            else -> ""
        }


        try {
            var lastCategory: String
            // The use block closes the reader even when parsing throws.
            var characterBody = FileReader("$path/index.json").use { gson.fromJson(it, Bodily::class.java) }

            characterBody.components.forEach {
                // A null assets list throws here, and that sends control to the failure branch
                // below.
                val components = it.assets!!

                if (components.isNotEmpty()) {
                    it.typeid.apply {
                        lastCategory = this
                        if (this.startsWith(BodyPart.BODY.value)) {

                            for (i in components.indices) {
                                // Skips assets whose name starts with "style0", such as "style01";
                                // a null name throws and ends loading through the catch.
                                if (!components[i].name!!.startsWith("style0"))
                                    clothAssets.add(components[i])
                            }

                        } else {

                            for (i in components.indices) {

                                val name = components[i]?.name
                                val id = components[i]?.id
                                // Typeid "hair" with name "a1" gives the key "hair_a1"; a null
                                // name gives "hair_null".
                                val lastCategoryItem = "${lastCategory}_${name}"
                                // Assets without an id never enter the map.
                                if (id != null) {
                                    clothAssetMap[lastCategoryItem] = id
                                }
                            }

                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Whatever was added before the failure stays in the caller's collections.
            Log.e(FullClothesFragment.TAG, e.message)
            QmSettings.isDataResourceBad = true
            ActivityMgr.instance().killAllActivity()
        }

    }

}
