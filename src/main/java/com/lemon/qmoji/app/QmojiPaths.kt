/*
 * Builds the app's file-system paths from the LmConstants base directories, all held in one
 * companion object so callers reach them as statics or through INSTANCE. Fixed paths are plain
 * vals computed once, in declaration order, when the companion initializes; gender-dependent paths
 * are getters that read QmSettings on every call, so they follow the current setting. resourceRoot
 * sits on top of storageRoot and storageTempRoot, and resolveBodyformPath picks one of the
 * precomputed clothes thumbnail paths. The alias functions and properties at the end return these
 * same values under other names, and the init block derives versionCode from versionCodeName.
 */
package com.lemon.qmoji.app

import android.os.Environment
import com.lemon.common.constant.LmConstants
import com.lemon.common.extension.exists
import com.lemon.qmoji.data.QmSettings

/**
 * only keep static data in this class
 */
class QmojiPaths {
    /**
     * Named companion, so the same object is also reachable as QmojiPaths.PathAccessor.
     */
    companion object PathAccessor {
        var currentDirectory: String = ""

        private const val flagGifSavePath = "flag_gif_save_path"
        private val downloadPath = LmConstants.PATH_APP + "/download"
        val LOG_LEVEL: Int by lazy { 2 }
        val LOG_FILE_PRE_NAME: String by lazy { "qmoji_log" }
        val dataPath = LmConstants.PATH_SOURCE + "/data"
        val attachmentsPath = dataPath + "/attachments"
        private val skeletonsPath = dataPath + "/skeletons"
        val skeletonsMalePath = "$skeletonsPath/male"
        val skeletonsFemalePath = "$skeletonsPath/female"
        val attachmentsFemalePath = "$attachmentsPath/female"
        val attachmentsMalePath = "$attachmentsPath/male"
        val attachmentsNeuterPath = "$attachmentsPath/neuter"
        val gifPath = LmConstants.PATH_SOURCE + "/gif"
        val pngPath = LmConstants.PATH_SOURCE + "/png"

        val coverPath = LmConstants.PATH_SOURCE + "/storage/cover.png"
        val smallAvatarPath = LmConstants.PATH_SOURCE + "/storage/small_avatar.png"

        //相册路径
        val dcimPath = this.sdCardPath + "/" + Environment.DIRECTORY_DCIM
        /**
         * dcimPath calls the sdCardPath getter only once, during companion initialization, so this
         * camera path keeps whatever storage state held at that moment; getSaveDir returns it.
         */
        val cameraPath = this.dcimPath + "/Camera"
        //resources
        val storageMalePath = LmConstants.PATH_SOURCE + "/storage/m"
        val storageFemalePath = LmConstants.PATH_SOURCE + "/storage/f"
        val tempMalePath = LmConstants.PATH_SOURCE + "/storage/temp/m"
        val tempFemalePath = LmConstants.PATH_SOURCE + "/storage/temp/f"
        //body shape
        val fatBodyformPath = this.attachmentsMalePath + "/bodilyform/fat"
        /**
         * Normal, fat and strong forms sit under the male attachments, while chubbiness, hot and
         * the default normal form sit under the female ones.
         */
        val normalBodyformPath = this.attachmentsMalePath + "/bodilyform/normal"
        val strongBodyformPath = this.attachmentsMalePath + "/bodilyform/strong"
        val chubbinessBodyformPath = this.attachmentsFemalePath + "/bodilyform/chubbiness"
        val hotBodyformPath = this.attachmentsFemalePath + "/bodilyform/hot"
        val defaultBodyformPath = this.attachmentsFemalePath + "/bodilyform/normal"
        //all clothes have the same relative path within each shape
        var thumbnailPath = "/clothes/style1/thumbnail.png"
        //thumbnail
        val fatClothesPath = this.fatBodyformPath + thumbnailPath
        /**
         * Each clothes path concatenates thumbnailPath at initialization, so assigning
         * thumbnailPath later leaves these values unchanged; for example hotClothesPath is
         * attachmentsFemalePath + "/bodilyform/hot/clothes/style1/thumbnail.png".
         */
        val normalClothesPath = this.normalBodyformPath + thumbnailPath
        val strongClothesPath = this.strongBodyformPath + thumbnailPath
        val chubbinessClothesPath = this.chubbinessBodyformPath + thumbnailPath
        val hotClothesPath = this.hotBodyformPath + thumbnailPath
        val defaultClothesPath = this.defaultBodyformPath + thumbnailPath

        //renderer
        var fps = 15
        /**
         * personSkeletonDir and stickerSkeletonDir return these bare names rather than full paths.
         */
        var previewDirName = "preview"
        var gifDirName = "gif"
        var gifSuffix = ".gif"
        var pngSuffix = ".png"
        var doggyDir = "/doggy"

        //内部路径
        private const val appDirName = "qmoji"
        private const val activityDirName = "activity"
        private const val thumbnailSize = 256

        /**
         * Older callers read this through sourceZipVersion.
         */
        var dataZipVersion = 5
        /******************************versions**************************************/
        /**
         * major (0 - 255), minor (0 - 255), repair_number (0 - 4095)
         */
        var versionCode = 0x10000000
        /**
         * Must split on dots into exactly four numeric parts or companion initialization throws;
         * only the first three parts feed versionCode.
         */
        private const val versionCodeName = "1.1.5.030219"

        /**
         * get external storage path
         */
        val sdCardPath: String
            get() {
                // A path is returned only when external storage reports MEDIA_MOUNTED; any other
                // state yields an empty string.
                val dir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    Environment.getExternalStorageDirectory()
                } else null
                return dir?.toString() ?: ""
            }
        val resourceRoot: String
            get() {
                // Prefers the temporary root when exists finds a pack.rc file there, otherwise
                // falls back to storageRoot; both roots follow QmSettings.isBoyGender, so a male
                // setting with a temp pack yields tempMalePath.
                val tempResourceRoot = storageTempRoot
                return if (exists("$tempResourceRoot/pack.rc")) {
                    tempResourceRoot
                } else {
                    storageRoot
                }
            }

        /**
         * Backs figureDir, spritePath, stickerDir and their get-prefixed aliases.
         */
        val storageRoot: String
            get() = if (QmSettings.isBoyGender) {
                storageMalePath
            } else {
                storageFemalePath
            }

        val storageTempRoot: String
            get() {
                return if (QmSettings.isBoyGender) {
                    tempMalePath
                } else {
                    tempFemalePath
                }
            }

        /**
         * Only the folder name, matching the male and female subdirectory names used under the
         * skeletons and attachments paths; getGender returns it.
         */
        val genderFolder: String
            get() {
                return if (QmSettings.isBoyGender) {
                    "male"
                } else {
                    "female"
                }
            }

        /**
         * Checks strong, fat, chubbiness and hot first, then "normal", which BodyShape and
         * BodyTrait share and which is split by QmSettings.gender: 0 gives normalClothesPath, any
         * other value defaultClothesPath. Any other string, including a case mismatch like "Fat",
         * returns an empty string. The local thumbnailPath shadows the companion property of the
         * same name.
         */
        fun resolveBodyformPath(bodyform: String): String {
            val thumbnailPath: String = if (bodyform == BodyShape.STRONG.value) {
                strongClothesPath
            } else {
                if (bodyform == BodyShape.FAT.value) {
                    fatClothesPath
                } else {
                    if (bodyform == BodyTrait.CHUBBINESS.value) {
                        chubbinessClothesPath
                    } else {
                        if (bodyform == BodyTrait.HOT.value) {
                            hotClothesPath
                        } else {
                            if (bodyform == BodyShape.NORMAL.value) {
                                if (QmSettings.gender == Gender.MALE.value) {
                                    normalClothesPath
                                } else {
                                    defaultClothesPath
                                }
                            } else {
                                ""
                            }
                        }
                    }

                }
            }
            return thumbnailPath
        }

        /*********************** the forms the callers use for the paths above *****************/
        @JvmField
        val INSTANCE = this
        /**
         * INSTANCE and pathAccessor both return the companion itself, giving Java a field and
         * Kotlin a property that reach the same object.
         */
        val pathAccessor get() = this

        fun logLevel() = LOG_LEVEL
        fun logNamePrefix() = LOG_FILE_PRE_NAME
        @JvmName("getBasePath")
        fun basePath() = dataPath
        fun getAssetDir() = dataPath
        fun dataDir() = dataPath
        fun getDataDir() = dataPath
        fun getRootDir() = dataPath
        fun maleHeadPath() = attachmentsMalePath
        fun femaleHeadPath() = attachmentsFemalePath
        fun maleBodilyPath() = skeletonsMalePath
        fun femaleBodilyPath() = skeletonsFemalePath
        fun fatPath() = fatBodyformPath
        fun strongPath() = strongBodyformPath
        fun maleNormalPath() = normalBodyformPath
        fun chubbinessPath() = chubbinessBodyformPath
        fun hotPath() = hotBodyformPath
        fun femaleNormalPath() = defaultBodyformPath
        fun bodyImagePath(bodyform: String) = resolveBodyformPath(bodyform)
        fun getGender() = genderFolder
        @JvmName("getPersonSkeletonDir")
        fun personSkeletonDir() = previewDirName
        @JvmName("getStickerSkeletonDir")
        fun stickerSkeletonDir() = gifDirName
        /**
         * resourceDir, getRoleDir and outputDir all evaluate resourceRoot on each call, so their
         * result moves between temp and regular storage as pack.rc appears or disappears.
         */
        @JvmName("getSkinDir")
        fun resourceDir() = resourceRoot
        fun getRoleDir() = resourceRoot
        @JvmName("getOutputDir")
        fun outputDir() = resourceRoot
        fun coverPath() = coverPath
        fun getPersonalCoverPath() = coverPath
        fun avatarPath() = smallAvatarPath
        fun getAvatarPath() = smallAvatarPath
        fun figureDir() = storageRoot
        fun getFigureDir() = storageRoot
        fun spritePath() = storageRoot
        fun getSpriteDir() = storageRoot
        fun tempFigureDir() = storageTempRoot
        fun getTempSpriteDir() = storageTempRoot
        fun getFigureBackupDir() = storageTempRoot
        /**
         * Preview and share caches both resolve to gifPath, so the two share one directory.
         */
        fun previewCacheDir() = gifPath
        fun getPreviewCacheDir() = gifPath
        fun shareCacheDir() = gifPath
        fun getShareCacheDir() = gifPath
        fun listDir() = pngPath
        fun getSaveDir() = cameraPath
        // the names the older launcher uses
        val sourceDir get() = dataPath
        /**
         * These properties mirror values above; cacheDir and fontDir come straight from
         * LmConstants, and fontDir, unlike the getters, is stored once at initialization.
         */
        val sourceZipVersion get() = dataZipVersion
        val emojiDir get() = gifPath
        val thumbnailDir get() = pngPath
        val stickerDir get() = storageRoot
        val tempDir get() = storageTempRoot
        val cacheDir get() = LmConstants.PATH_STICKERS_CACHE_DIR
        val fontDir = LmConstants.PATH_SOURCE + "/font"

        /**
         * Being last in the companion, this runs after every property initializer and overwrites
         * versionCode. Major shifts into bits 20-27, minor into 12-19 and the third part fills
         * bits 0-11 over the 0x10000000 base, so "1.1.5.030219" gives 0x10000000 | 0x100000 |
         * 0x1000 | 5 = 0x10101005. The fourth part is split but not used, a non-numeric part makes
         * parseInt throw NumberFormatException, and values above the documented ranges would spill
         * into the neighbouring fields.
         */
        init {
            val codeNames = versionCodeName.split(".")
            if (codeNames.isEmpty() || codeNames.size != 4) {
                throw IllegalArgumentException("illegal version name, plz check build.gradle file!")
            }

            var value = 0x10000000

            value = value or (Integer.parseInt(codeNames[0]) shl 20)

            value = value or (Integer.parseInt(codeNames[1]) shl 12)

            versionCode = value or Integer.parseInt(codeNames[2])
        }
    }
}
