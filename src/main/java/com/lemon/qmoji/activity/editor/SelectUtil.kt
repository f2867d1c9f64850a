/*
 * Maps material type keys such as "hair" or "skincolor" onto QmSettings fields, either writing
 * them at once with setMaterial or staging them with cacheMaterial until applyCache writes them.
 * getMaterial reads a staged value first and falls back to QmSettings, so callers see pending
 * choices before they are applied. The staging map lives in the companion object and is shared by
 * every caller in the process. applyCache leaves the map filled, so clear() is what drops staged
 * values, whether they were applied or not.
 */
package com.lemon.qmoji.activity.editor

import com.lemon.qmoji.data.QmSettings

class SelectUtil {
    companion object {
        private const val TAG = "SelectUtil"
        // Selections held back until applyCache() writes them to QmSettings
        private var materialCache: MutableMap<String, Any> = LinkedHashMap()

        private val cacheMap get() = materialCache

        /**
         * The value's runtime type must match the field: String for "skincolor", "haircolor" and
         * "body", Int for the other keys. A mismatch throws ClassCastException, and an unknown
         * typeId changes nothing.
         */
        fun setMaterial(typeId: String, materialId: Any) {
            when (typeId) {
                "skincolor" -> {
                    QmSettings.skinColorId = materialId as String
                }
                "hair" -> {
                    QmSettings.hairId = materialId as Int
                }
                "haircolor" -> {
                    QmSettings.hairColorId = materialId as String
                }
                "eyebag" -> {
                    QmSettings.wrinkleId = materialId as Int
                }
                "wrinkle" -> {
                    QmSettings.wrinkleId = materialId as Int
                }
                "body" -> {
                    QmSettings.bodilyForm = materialId as String
                }
                "nevus" -> {
                    QmSettings.nevusId = materialId as Int
                }
                "eye" -> {
                    QmSettings.eyeId = materialId as Int
                }
                "brow" -> {
                    QmSettings.browId = materialId as Int
                }
                "rouge" -> {
                    QmSettings.rougeId = materialId as Int
                }
                "clothes" -> {
                    QmSettings.clothId = materialId as Int
                }

                "face" -> QmSettings.faceId = materialId as Int

                "mouth" -> QmSettings.mouthId = materialId as Int

                "nose" -> QmSettings.noseId = materialId as Int

                "glass" -> QmSettings.glassId = materialId as Int

                "hat" -> QmSettings.hatId = materialId as Int

                "beard" -> QmSettings.beardId = materialId as Int
            }
        }

        /**
         * Staging the same type again replaces its value but keeps its first position in the
         * LinkedHashMap. So applyCache writes types in the order they were first staged.
         */
        fun cacheMaterial(typeId: String, materialId: Any) {
            cacheMap[typeId] = materialId
        }

        /**
         * Uses the same casts as setMaterial and skips unknown keys. A value of the wrong type
         * throws partway through, and the entries before it stay written to QmSettings.
         */
        fun applyCache() {
            if(!cacheMap.isNullOrEmpty()) {
                cacheMap.forEach { (s, any) ->
                    when (s) {
                        "skincolor" -> QmSettings.skinColorId = any as String
                        "hair" -> QmSettings.hairId = any as Int
                        "haircolor" -> QmSettings.hairColorId = any as String
                        "eyebag" -> QmSettings.wrinkleId = any as Int
                        "wrinkle" -> QmSettings.wrinkleId = any as Int
                        "body" -> QmSettings.bodilyForm = any as String
                        "nevus" -> QmSettings.nevusId = any as Int
                        "eye" -> QmSettings.eyeId = any as Int
                        "brow" -> QmSettings.browId = any as Int
                        "rouge" -> QmSettings.rougeId = any as Int
                        "clothes" -> QmSettings.clothId = any as Int

                        "face" -> QmSettings.faceId = any as Int
                        "mouth" -> QmSettings.mouthId = any as Int
                        "nose" -> QmSettings.noseId = any as Int
                        "hat" -> QmSettings.hatId = any as Int
                        "beard" -> QmSettings.beardId = any as Int
                        "glass" -> QmSettings.glassId = any as Int
                        else -> {

                        }
                    }
                }
            }
        }

        /**
         * Example: after cacheMaterial("hair", 5) this returns 5 even while QmSettings.hairId
         * still holds the old id. A key that is neither staged nor known returns 0. The result is
         * Any, so callers cast it back to Int or String.
         */
        fun getMaterial(typeId: String): Any {
            return if(cacheMap.containsKey(typeId)) cacheMap[typeId] ?: 0
            else {
                when (typeId) {
                    "skincolor" -> QmSettings.skinColorId
                    "hair" -> QmSettings.hairId
                    "haircolor" -> QmSettings.hairColorId
                    "eyebag" -> QmSettings.wrinkleId
                    "wrinkle" -> QmSettings.wrinkleId
                    "body" -> QmSettings.bodilyForm
                    "nevus" -> QmSettings.nevusId
                    "eye" -> QmSettings.eyeId
                    "brow" -> QmSettings.browId
                    "rouge" -> QmSettings.rougeId
                    "clothes" -> QmSettings.clothId

                    "face" -> QmSettings.faceId
                    "mouth" -> QmSettings.mouthId
                    "nose" -> QmSettings.noseId
                    "hat" -> QmSettings.hatId
                    "beard" -> QmSettings.beardId
                    "glass" -> QmSettings.glassId

                    else ->  0
                }
            }

        }

        /**
         * Drops staged values without touching QmSettings, so any that were not applied are lost.
         */
        fun clear() {
            if(!cacheMap.isNullOrEmpty()) {
                cacheMap.clear()
            }
        }
    }
}
