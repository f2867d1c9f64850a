/*
 * Loads the bodily-form description for one gender and saves every asset of each skeleton as a
 * SkeletonDir row through RealmHelper. Each skeleton's first component is treated as the gif
 * skeleton and its second as the normal one, and their design sizes are written to QmSettings
 * along the way. The query functions read those rows back by the gender and type columns written
 * here, while initKVData separately stores chosen paths per body form in QmSettings.
 */
package com.lemon.qmoji.data.db

import com.helper.realm.RealmHelper
import com.lemon.qmoji.app.BodyShape
import com.lemon.qmoji.app.BodyTrait
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.source.readBodilyForm
import com.tencent.mars.xlog.Log

/**
 * Row ids join the gender word, bodily form, component type and asset id, e.g. female, a form
 * named slim, type gif and asset 3 give "femaleslimgif3".
 */
fun initSkeleton(gender : Gender) {
    val bodilyForm = readBodilyForm(gender)
    val skeletons = bodilyForm.skeletons
    skeletons.forEach { it ->
        val bodilyForm = it.bodilyForm
        val displayName = it.display
        val components = it.components

        //gif skeleton
        val component0 = components!![0]
        val width0 = component0.width
        val height0 = component0.height
        val type0 = component0.type
        val bodilyAssets0 = component0.assets

        // Each skeleton overwrites these settings, so after the loop they hold the last skeleton's
        // sizes; a null width or height throws.
        QmSettings.designWidthGif = component0.width!!
        QmSettings.designHeightGif = component0.height!!
        bodilyAssets0!!.forEach {
            val variant = if (gender == Gender.FEMALE) "female" else "male"
            val id = "$variant$bodilyForm$type0${it.id}"
            // The path is prefixed with the asset's own gender folder, while the gender column
            // gets the requested variant.
            val path = "${it.gender}/${it.path}"
            val sGender = it.gender
            val name = it.name
            val dirId = it.id
            val dir = SkeletonDir(id, path, sGender, variant, bodilyForm!!, type0, width0, height0, name, displayName, dirId)

            RealmHelper.save(dir)
        }

        //normal skeleton
        val component = components[1]
        val width = component.width
        val height = component.height
        val type = component.type
        val bodilyAssets = component.assets

        QmSettings.designWidth = component.width!!
        QmSettings.designHeight = component.height!!
        bodilyAssets!!.forEach {
            val variant = if (gender == Gender.FEMALE) "female" else "male"
            val id = "$variant$bodilyForm$type${it.id}"
            val path = "${it.gender}/${it.path}"
            val sGender = it.gender
            val name = it.name
            val dirId = it.id
            val dir = SkeletonDir(id, path, sGender, variant, bodilyForm!!, type, width, height, name, displayName, dirId)
            RealmHelper.save(dir)
        }
    }
    Log.i("initLocalData", "initSkeleton succ :${gender.value}")
}


/**
 * Copies both skeleton paths and their genders into the QmSettings group for bodilyForm; only the
 * normal form splits by gender, with any non-female gender using the plain keys, and an unmatched
 * bodilyForm changes nothing.
 */
fun initKVData(gender : Gender, bodilyForm: String, skeletonPath: String, skeletonGender: String, gifSkeletonPath: String, gifSkeletonGender: String) {
    when (bodilyForm) {
        BodyShape.FAT.value -> {
            QmSettings.fatSpineDir = skeletonPath;
            QmSettings.fatGifSpineDir = gifSkeletonPath;
            QmSettings.fatSkeletonGender = skeletonGender;
            QmSettings.fatGifSkeletonGender = gifSkeletonGender
        }
        BodyShape.NORMAL.value -> {
            when (gender) {
                Gender.FEMALE -> {
                    QmSettings.normalFemaleSpineDir = skeletonPath;
                    QmSettings.normalFemaleGifSpineDir = gifSkeletonPath;
                    QmSettings.normalFemaleSkeletonGender = skeletonGender;
                    QmSettings.normalFemaleGifSkeletonGender = gifSkeletonGender
                }
                else -> {
                    QmSettings.normalSpineDir = skeletonPath;
                    QmSettings.normalGifSpineDir = gifSkeletonPath;
                    QmSettings.normalSkeletonGender = skeletonGender;
                    QmSettings.normalGifSkeletonGender = gifSkeletonGender
                }
            }

        }
        BodyShape.STRONG.value -> {
            QmSettings.strongSpineDir = skeletonPath;
            QmSettings.strongGifSpineDir = gifSkeletonPath;
            QmSettings.strongSkeletonGender = skeletonGender;
            QmSettings.strongGifSkeletonGender = gifSkeletonGender
        }
        BodyTrait.CHUBBINESS.value -> {
            QmSettings.chubbinessSpineDir = skeletonPath;
            QmSettings.chubbinessGifSpineDir = gifSkeletonPath;
            QmSettings.chubbinessSkeletonGender = skeletonGender;
            QmSettings.chubbinessGifSkeletonGender = gifSkeletonGender
        }
        BodyTrait.HOT.value -> {
            QmSettings.hotSpineDir = skeletonPath;
            QmSettings.hotGifSpineDir = gifSkeletonPath;
            QmSettings.hotSkeletonGender = skeletonGender;
            QmSettings.hotGifSkeletonGender = gifSkeletonGender
        }
    }
}

/**
 * Chains gender, bodilyForm and type, then or(), then neuter with the same form and type, so
 * neuter rows can be returned alongside gendered ones.
 */
fun querySkeletonDir(gender : String, bodilyForm: String, type : String) : List<SkeletonDir> {
    Log.i("InitSkeletonTask", "querySkeletonDir-> gender:$gender; bodilyForm:$bodilyForm; type:$type")
    return RealmHelper.query(SkeletonDir()) {
        where ->
        where.equalTo("gender", gender)
            .equalTo("bodilyForm", bodilyForm)
            .equalTo("type", type)
            .or()
            .equalTo("gender", "neuter")
            .equalTo("bodilyForm", bodilyForm)
            .equalTo("type", type)
    }
}

/**
 * Same pattern without the bodily-form filter, so rows of every form can match.
 */
fun querySkeletonDir(gender : String, type : String) : List<SkeletonDir> {
    Log.i("InitSkeletonTask", "querySkeletonDir-> gender:$gender; type:$type")
    return RealmHelper.query(SkeletonDir()) {
        where ->
        where.equalTo("gender", gender)
            .equalTo("type", type)
            .or()
            .equalTo("gender", "neuter")
            .equalTo("type", type)
    }
}
