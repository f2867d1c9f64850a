/*
 * Holds app-wide settings in one singleton: every property is a delegate made by mapDBValue from a
 * string key and a value of the property's own type. Callers read and assign these properties
 * directly, and each access goes through that delegate, so no state is kept outside it. The
 * settings cover spine directories and skeleton genders per body shape, for stills and GIFs, plus
 * design sizes, face and clothing part ids, upgrade details and feature flags. The getters and
 * functions at the end derive gender and body-shape checks from the stored `gender` and
 * `bodilyForm`.
 */
package com.lemon.qmoji.data

import com.lemon.qmoji.app.BodyShape
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.data.db.mapDBValue

/**
 * As a Kotlin object there is exactly one instance, so every caller sees and changes the same
 * values.
 */
object QmSettings {

    /**
     * The six body variants each have their own directory key; renaming a key string changes which
     * stored entry the property reaches.
     */
    var fatSpineDir by mapDBValue("key_fat_spineDir", "")
    var normalSpineDir by mapDBValue("key_normal_spineDir", "")
    var strongSpineDir by mapDBValue("key_strong_spineDir", "")
    var chubbinessSpineDir by mapDBValue("key_chubbiness_spineDir", "")
    var hotSpineDir by mapDBValue("key_hot_spineDir", "")
    var normalFemaleSpineDir by mapDBValue("key_normal_female_spineDir", "")

    /**
     * Skeleton genders are declared with a String value, while `gender` below is an Int.
     */
    var fatSkeletonGender by mapDBValue("key_skeleton_gender_fat", "")
    var normalSkeletonGender by mapDBValue("key_skeleton_gender_normal", "")
    var strongSkeletonGender by mapDBValue("key_skeleton_gender_strong", "")
    var chubbinessSkeletonGender by mapDBValue("key_skeleton_gender_chubbiness", "")
    var hotSkeletonGender by mapDBValue("key_skeleton_gender_hot", "")
    var normalFemaleSkeletonGender by mapDBValue("key_skeleton_gender_normal_female", "")

    //for GIF
    var fatGifSpineDir by mapDBValue("key_gif_fat_spineDir", "")
    /**
     * GIF counterparts use a separate `key_gif_` key set, so changing a GIF directory leaves the
     * still-image directory for the same shape untouched.
     */
    var normalGifSpineDir by mapDBValue("key_gif_normal_spineDir", "")
    var strongGifSpineDir by mapDBValue("key_gif_strong_spineDir", "")
    var chubbinessGifSpineDir by mapDBValue("key_gif_chubbiness_spineDir", "")
    /**
     * These two keys contain `female`, unlike the non-GIF keys for the same shapes, so the key
     * strings here do not mirror the ones above one-for-one.
     */
    var hotGifSpineDir by mapDBValue("key_gif_female_hot_spineDir", "")
    var normalFemaleGifSpineDir by mapDBValue("key_gif_female_normal_spineDir", "")

    var fatGifSkeletonGender by mapDBValue("key_gif_skeleton_gender_fat", "")
    var normalGifSkeletonGender by mapDBValue("key_gif_skeleton_gender_normal", "")
    var strongGifSkeletonGender by mapDBValue("key_gif_skeleton_gender_strong", "")
    var chubbinessGifSkeletonGender by mapDBValue("key_gif_skeleton_gender_chubbiness", "")
    var hotGifSkeletonGender by mapDBValue("key_gif_skeleton_gender_hot", "")
    var normalFemaleGifSkeletonGender by mapDBValue("key_gif_skeleton_gender_normal_female", "")

    /**
     * Holds a `BodyShape` value string; `isFat`, `isNormal` and `isStrong` compare against it.
     */
    var bodilyForm:String by mapDBValue("key_bodilyform", BodyShape.NORMAL.value)
    /**
     * Stored under its own key, so assigning it does not change `bodilyForm`.
     */
    var tempEditBodilyForm: String by mapDBValue("key_bodilyform_temp", BodyShape.NORMAL.value)
    /**
     * Still and GIF sizes are separate pairs, so each pair must be set for its own output.
     */
    var designWidth: Int by mapDBValue("key_design_width", 0)
    var designHeight: Int by mapDBValue("key_design_height", 0)
    var designWidthGif: Int by mapDBValue("key_design_width_gif", 0)
    var designHeightGif: Int by mapDBValue("key_design_height_gif", 0)
    /**
     * Holds a `Gender` value as an Int; the three gender getters below compare against it.
     */
    var gender: Int by mapDBValue("key_gender", Gender.UNKNOWN.value)
    var previewZipVers: Int by mapDBValue("key_zip_version", 0)
    var lastUpdateEmotionTime: Long by mapDBValue("key_last_update_emotion_list_time", 0L)
    var upgradeOldCv: Int by mapDBValue("key_upgrade_old_cv", 0)
    var upgradeNewCv: Int by mapDBValue("key_upgrade_new_cv", 0)
    /**
     * The declared type is nullable even though the delegate is given a non-null empty string.
     */
    var upgradeDownUrl: String? by mapDBValue("key_upgrade_url", "")
    var upgradeContent: String? by mapDBValue("key_upgrade_content", "")
    var upgradeTitle: String? by mapDBValue("key_upgrade_title", "")
    var upgradeName: String? by mapDBValue("key_upgrade_name", "")
    /**
     * Integer upgrade fields are given -1 rather than 0.
     */
    var upgradeWantType: Int? by mapDBValue("key_upgrade_want_type", -1)
    var upgradeLevel: Int? by mapDBValue("key_upgrade_level", -1)
    var apkmd5: String? by mapDBValue("key_apk_md5", "")
    //是否是第一次发送事件
    var isFirstUseEvent : Boolean by mapDBValue("key_first_use_events", true)
    //是否是第一次登录APP
    var isFirstLaunch : Boolean by mapDBValue("key_first_launch_app", true)
    //判断是否保存了捏脸结果
    var isFigureSaved : Boolean by mapDBValue("key_is_save_figure", false)
    /**
     * The part ids are all Int, while the colour ids below are Strings given "0", so comparing
     * them needs the matching type.
     */
    var faceId: Int by mapDBValue("key_face_id", 0)
    var hairId: Int by mapDBValue("key_hair_id", 0)
    var browId: Int by mapDBValue("key_brow_id", 0)
    var eyeId: Int by mapDBValue("key_eye_id", 0)
    var noseId: Int by mapDBValue("key_nose_id", 0)
    var mouthId: Int by mapDBValue("key_mouth_id", 0)
    var beardId: Int by mapDBValue("key_beard_id", 0)
    var nevusId: Int by mapDBValue("key_nevus_id", 0)
    var wrinkleId: Int by mapDBValue("key_wrinkle_id", 0)
    var eyebagId: Int by mapDBValue("key_eyebag_id", 0)
    var glassId: Int by mapDBValue("key_glass_id", 0)
    var hatId: Int by mapDBValue("key_hat_id", 0)
    var rougeId: Int by mapDBValue("key_rouge_id", 0)
    var hairColorId: String by mapDBValue("key_hairColor_id", "0")
    var skinColorId: String by mapDBValue("key_skinColor_id", "0")
    var isBodySelected :Boolean by mapDBValue("key_isBodySelected_id",false)

    var clothId: Int by mapDBValue("key_cloth_id", 0)
    var dressID: Int by mapDBValue("key_dress_id", 0)
    var pantID: Int by mapDBValue("key_pant_id", 0)
    var shoeID: Int by mapDBValue("key_shoe_id", 0)

    /**
     * Given the literal "unknown", not an empty string.
     */
    var userType: String by mapDBValue("key_user_type", "unknown")

    //get all stickerinfoList version
    var clientVersion: String by mapDBValue("key_client_version", "unknown")

    //自己绘制的表情名称，用来判断是否切换了表情
    var stickerName: String by mapDBValue("key_sticker_name", "unknown")

    //get all stickerinfoList urlPrefix
    var stickerUrlPrefix: String by mapDBValue("key_sticker_urlprefix_value", "")

    //etagcache 中需要上次存储的数据 stickerinfoList
    var etagCacheValue: String by mapDBValue("key_etag_value", "")

    //如果关闭了 则不显示
    var isSpringDoggySwitchOn: Boolean by mapDBValue("key_spring_doggy_switch", false)

    //哈士奇广告条
    var bannerUrl: String by mapDBValue("key_activity_banner_url", "")
    /**
     * The deeplink pairs with `bannerUrl` above but lives under its own key, so each must be
     * written separately.
     */
    var bannerDeeplinkUrl: String by mapDBValue("key_activity_banner_deeplink_url", "")
    //哈士奇提取页面数据
    var isAutoShowDoggy: Boolean by mapDBValue("key_is_auto_show_doggy", false)
    var isFinishDoggy: Boolean by mapDBValue("key_is_finish_doggy", false)
    /**
     * Despite the `is_` in its key, this is an Int, not a Boolean.
     */
    var nowInDoggyPage: Int by mapDBValue("key_is_now_in_doggy_page", 0)
    var dogName: String by mapDBValue("key_dog_name", "")
    var dogInfoId: Int by mapDBValue("key_dog_info_id", 0)
    var dogImageId: Int by mapDBValue("key_dog_Image_id", 0)
    var dogResetImage: Boolean by mapDBValue("key_dog_reset_image", false)

    //当前语言是否为中文
    var isCurrentLanguageZh : Boolean by mapDBValue("key_current_language", false)

    //资源是否发生缺失
    var isDataResourceBad : Boolean by mapDBValue("key_is_data_bad", false)


    /**
     * Each access reads `gender` through its delegate again, so the result always reflects the
     * latest assignment.
     */
    val isUnknowedGender: Boolean
        get() = gender == Gender.UNKNOWN.value

    val isBoyGender: Boolean
        get() = gender == Gender.MALE.value

    val isGirlGender: Boolean
        get() = gender == Gender.FEMALE.value

    /**
     * A `bodilyForm` string matching none of the three shapes checked here makes all three
     * functions return false.
     */
    fun isFat(): Boolean {
        return bodilyForm == BodyShape.FAT.value
    }

    fun isNormal(): Boolean {
        return bodilyForm == BodyShape.NORMAL.value
    }

    fun isStrong(): Boolean {
        return bodilyForm == BodyShape.STRONG.value
    }
}
