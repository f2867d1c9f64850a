/*
 * Picks a dog breed at random and layers that breed's artwork over pictures read from disk to
 * produce an avatar, a share avatar and a poster. getDogName returns one of the breed strings and
 * stores two drawable ids in QmSettings. loadDogBitmaps later compares QmSettings.dogName against
 * the same strings to pick which pair of breed drawables to decode, so the chosen name must be in
 * QmSettings.dogName before either decorate method runs. decorateAvatar reads
 * dog/avatar/avatar.png and writes dog/avatar.png and dog/share_avatar.jpg. decoratePoster reads
 * dog/poster/poster.png and writes dog/poster.jpg. Both do nothing when their input file is
 * missing, and they log exceptions instead of throwing them.
 */
package com.lemon.qmoji.activity.doggy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import com.lemon.common.extension.exists
import com.lemon.common.extension.toPx
import com.lemon.common.util.BitmapUtil
import com.lemon.qmoji.R
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.tencent.mars.xlog.Log
import java.io.File
import java.util.Random

object DoggyUtil {

    val FIRST_INDEX: Int = 0
    val SECOND_INDEX: Int = 1
    val THIRD_INDEX: Int = 2
    val FOURTH_INDEX: Int = 3
    /**
     * These strings serve two purposes: getDogName returns them, and loadDogBitmaps matches
     * QmSettings.dogName against them. Editing one value changes both the name handed out and the
     * key used to find its artwork.
     */
    private var breedKeji = "keji"
    private var breedHashiqi = "hashiqi"
    private var breedFadou = "fadou"
    private var breedChaiquan = "chaiquan"
    private var breedTaidi = "taidi"
    private var breedJiwawa = "jiwawa"
    private var breedBage = "bage"
    private var breedEba = "eba"
    private var breedSamoye = "samoye"
    private var breedBianmu = "bianmu"

    private val TAG = "DoggyUtil"
    /**
     * The input pictures are read from the avatar and poster subfolders, and the finished images
     * are written one level up in dogDir. Because of this, dogDir/avatar.png is a different file
     * from avatarDir/avatar.png.
     */
    private val avatarDir = QmojiPaths.getRootDir() + "/dog/avatar"
    private val dogDir = QmojiPaths.getRootDir() + "/dog"
    private val posterDir = QmojiPaths.getRootDir() + "/dog/poster"

    /**
     * Composes two images from the same source picture and the current breed's avatar layers. The
     * first is framed and clipped to a circle and saved as PNG. The second is unclipped, drawn at
     * the source picture's size and saved as JPEG. Any exception, including a null decode being
     * dereferenced, is caught and logged.
     */
    public fun decorateAvatar(context: Context) {
        if ((avatarDir + "/avatar.png").exists()) {
            var maskBitmap: Bitmap? = null
            var topDogBitmap: Bitmap? = null
            var middleDogBitmap: Bitmap? = null
            var avatarBitmap: Bitmap? = null
            var roundRectBitmap:Bitmap? = null
            var modelBitmap:Bitmap? = null
            try {
                Log.i(TAG, "start decorate picture")
                maskBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_avatar_bg)
                // Index 0 of loadDogBitmaps' result is the bitmap it calls middleDog, so
                // topDogBitmap holds that layer and is drawn first. Index 1, its topDog, lands in
                // middleDogBitmap. Each call decodes a fresh pair.
                topDogBitmap = loadDogBitmaps(context, true)[0]
                middleDogBitmap = loadDogBitmaps(context, true)[1]

                // BitmapFactory.decodeFile returns null for an unreadable file, and the later
                // width access then throws, which the catch below handles.
                avatarBitmap = BitmapFactory.decodeFile(avatarDir + "/avatar.png")
                roundRectBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_circle_bg)
                modelBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_avatar_mask)

                // The circle is centred on the frame bitmap, and its radius is half the mask
                // bitmap's width. Only pixels inside it survive the clip below.
                val pathWithoutQmoji = Path()
                // This offset centres the source picture on the frame. The pixel subtraction
                // happens first and the division by 2F second, so an odd difference keeps a half
                // pixel. For example, a 401-wide frame and a 300-wide picture give w = 50.5.
                val w: Float = (roundRectBitmap.width - avatarBitmap.width) / 2F
                val h: Float = (roundRectBitmap.height - avatarBitmap.height) / 2F
                val roundRectCenterXLoc = roundRectBitmap.width / 2.0F
                val roundRectCenterYLoc = roundRectBitmap.height / 2.0F
                pathWithoutQmoji.addCircle(roundRectCenterXLoc, roundRectCenterYLoc, maskBitmap.width / 2.0F, Path.Direction.CCW)
                val avatar: Bitmap = Bitmap.createBitmap(roundRectBitmap.width, roundRectBitmap.height, Bitmap.Config.ARGB_8888)
                val avatarCanvas: Canvas = Canvas(avatar)
                avatarCanvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // Saving before the clip lets restore() remove it again, so the frame and dog
                // layers drawn afterwards are not limited to the circle.
                avatarCanvas.save()
                avatarCanvas.clipPath(pathWithoutQmoji) // 形成透明孔
                // The mask goes under the picture, so any transparent pixels in the picture show
                // the mask through them, and both appear only inside the circle.
                avatarCanvas.drawBitmap(maskBitmap, w, h, null)
                avatarCanvas.drawBitmap(avatarBitmap, w, h, null)
                avatarCanvas.restore()
                // The frame is drawn at the origin over the whole canvas, covering the clipped
                // edge. The two dog layers then use the same w, h offset as the picture so they
                // line up with it.
                avatarCanvas.drawBitmap(roundRectBitmap, 0.0F, 0.0F, null)
                avatarCanvas.drawBitmap(topDogBitmap, w, h, null)
                avatarCanvas.drawBitmap(middleDogBitmap, w, h, null)
                // The canvas starts out transparent and PNG keeps the alpha channel, so any area
                // left undrawn stays transparent in the saved file.
                BitmapUtil.saveBmpToFile(avatar, File(dogDir + "/avatar.png"), Bitmap.CompressFormat.PNG)

                // The share image is sized to the source picture, and every layer is drawn at the
                // origin with no clip path. The hole comes only from the model bitmap painted over
                // the picture.
                val shareAvatar: Bitmap = Bitmap.createBitmap(avatarBitmap.width, avatarBitmap.height, Bitmap.Config.ARGB_8888)
                val shareAvatarCanvas: Canvas = Canvas(shareAvatar)
                shareAvatarCanvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                shareAvatarCanvas.drawBitmap(maskBitmap, 0.0F, 0.0F, null)
                shareAvatarCanvas.drawBitmap(avatarBitmap, 0.0F, 0.0F, null)
                shareAvatarCanvas.drawBitmap(modelBitmap, 0.0F, 0.0F, null) // 形成孔区域
                shareAvatarCanvas.drawBitmap(topDogBitmap, 0.0F, 0.0F, null)
                shareAvatarCanvas.drawBitmap(middleDogBitmap, 0.0F, 0.0F, null)
                BitmapUtil.saveBmpToFile(shareAvatar, File(dogDir + "/share_avatar.jpg"), Bitmap.CompressFormat.JPEG)
                Log.i(TAG, "decorate picture success")
            } catch (e: Exception) {
                avatarBitmap?.recycle()
                maskBitmap?.recycle()
                topDogBitmap?.recycle()
                middleDogBitmap?.recycle()
                roundRectBitmap?.recycle()
                modelBitmap?.recycle()
                Log.i(TAG, e.message)
            } finally {
                avatarBitmap?.recycle()
                maskBitmap?.recycle()
                topDogBitmap?.recycle()
                middleDogBitmap?.recycle()
                roundRectBitmap?.recycle()
                modelBitmap?.recycle()
            }
        }
    }

    /**
     * Builds the poster at the size of the breed's background bitmap. In order, it draws the
     * background, the source picture centred vertically, the breed's front layer, a QR code in the
     * lower-left corner and a logo in the upper-right corner, then saves the result as JPEG.
     */
    public fun decoratePoster(context: Context) {
        if ((posterDir + "/poster.png").exists()) {
            var backgroundBitmap: Bitmap? = null
            var topDogBitmap: Bitmap? = null
            var qrcodeBitmap: Bitmap? = null
            var posterBitmap: Bitmap? = null

            try {
                Log.i(TAG, "start decorate poster")
                // Index 0 of loadDogBitmaps(context, false) becomes the background and index 1 the
                // front layer. If the breed matches nothing, both are null, and the !! below
                // throws into the catch.
                backgroundBitmap = loadDogBitmaps(context, false)[0]
                topDogBitmap = loadDogBitmaps(context, false)[1]

                posterBitmap = BitmapFactory.decodeFile(posterDir + "/poster.png")
                qrcodeBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.poster_qrcode)
                val logoBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_poster)

                // The background bitmap fixes the output size, and every other layer is positioned
                // relative to it.
                val poster: Bitmap = Bitmap.createBitmap(backgroundBitmap!!.width, backgroundBitmap.height, Bitmap.Config.ARGB_8888)
                val posterCanvas: Canvas = Canvas(poster)
                posterCanvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                posterCanvas.drawBitmap(backgroundBitmap, 0.0F, 0.0F, null)
                // The picture sits flush left and is centred vertically. For a 1000-tall
                // background and an 800-tall picture, y = (1000 - 800) / 2.0 = 100.
                posterCanvas.drawBitmap(posterBitmap, 0.0F, (poster.height - posterBitmap.height) / 2.0F, null)
                posterCanvas.drawBitmap(topDogBitmap, 0.0F, 0.0F, null)

                // The QR code is inset from the left and bottom edges by 28 converted with toPx.
                // Its top is the background height minus its own height minus that margin.
                val qrcodeX: Float = 28F.toPx().toFloat()
                val qrcodeY: Float = backgroundBitmap.height.toFloat() - qrcodeBitmap.height - 28.toPx().toFloat()
                posterCanvas.drawBitmap(qrcodeBitmap, qrcodeX, qrcodeY, null)

                // The logo is inset 40 (converted with toPx) from the right and top edges. Its own
                // width is subtracted so that its right edge sits at the margin.
                val logoX: Float = backgroundBitmap.width - 40F.toPx().toFloat() - logoBitmap.width.toFloat()
                val logoY: Float = 40F.toPx().toFloat()
                posterCanvas.drawBitmap(logoBitmap, logoX, logoY, null)
                BitmapUtil.saveBmpToFile(poster, File(dogDir + "/poster.jpg"), Bitmap.CompressFormat.JPEG)
                Log.i(TAG, "decorate poster success")
            } catch (e: Exception) {
                posterBitmap?.recycle()
                backgroundBitmap?.recycle()
                topDogBitmap?.recycle()
                qrcodeBitmap?.recycle()
                Log.i(TAG, e.message)
            } finally {
                posterBitmap?.recycle()
                backgroundBitmap?.recycle()
                topDogBitmap?.recycle()
                qrcodeBitmap?.recycle()
            }
        }
    }

    /**
     * Returns a weighted random breed string and, as a side effect, writes that breed's image and
     * info drawable ids to QmSettings. It does not write QmSettings.dogName itself.
     */
    public fun getDogName(): String {
        // nextInt(30) yields 0..29. The bands below take 3 or 4 values each, out of 30: 0-2, 3-6,
        // 7-9, 10-13, 14-16, 17-19, 20-22, 23-25 and 26-28. For example, a result of 12 falls in
        // 10-13 and picks breedChaiquan. Every result lands in some branch, so the empty initial
        // name is never returned.
        val result = Random().nextInt(30)
        var dogName: String = ""
        if (result < 3) {
            dogName = breedKeji
            QmSettings.dogImageId = R.drawable.img_01
            QmSettings.dogInfoId = R.drawable.keji
        } else if (result < 7) {
            dogName = breedHashiqi
            QmSettings.dogImageId = R.drawable.img_02
            QmSettings.dogInfoId = R.drawable.hashiqi
        } else if (result < 10) {
            dogName = breedFadou
            QmSettings.dogImageId = R.drawable.img_03
            QmSettings.dogInfoId = R.drawable.fadou
        } else if (result < 14) {
            dogName = breedChaiquan
            QmSettings.dogImageId = R.drawable.img_05
            QmSettings.dogInfoId = R.drawable.caiquan
        } else if (result < 17) {
            dogName = breedTaidi
            QmSettings.dogImageId = R.drawable.img_04
            QmSettings.dogInfoId = R.drawable.taidi
        } else if (result < 20) {
            dogName = breedJiwawa
            QmSettings.dogImageId = R.drawable.img_09
            QmSettings.dogInfoId = R.drawable.jiwawa
        } else if (result < 23) {
            dogName = breedEba
            QmSettings.dogImageId = R.drawable.img_07
            QmSettings.dogInfoId = R.drawable.ebaquan
        } else if (result < 26) {
            dogName = breedSamoye
            QmSettings.dogImageId = R.drawable.img_08
            QmSettings.dogInfoId = R.drawable.samoye
        } else if (result < 29) {
            dogName = breedBianmu
            QmSettings.dogImageId = R.drawable.img_10
            QmSettings.dogInfoId = R.drawable.bianmu
        } else if (result <= 30) {
            dogName = breedBage
            QmSettings.dogImageId = R.drawable.img_06
            QmSettings.dogInfoId = R.drawable.bage
        }
        Log.i(TAG, "dog name is " + dogName + " result code is " + result)
        return dogName
    }

    /**
     * Decodes two bitmaps for the breed stored in QmSettings.dogName. When isAvatar is true it
     * uses the avatar_dog/avatar_tag pair; otherwise it uses the _b/_f pair. Every call decodes
     * new bitmaps.
     */
    public fun loadDogBitmaps(context: Context, isAvatar: Boolean): Array<Bitmap?> {
        var middleDog: Bitmap? = null
        var topDog: Bitmap? = null
        // If QmSettings.dogName equals none of the breed strings, no branch runs and both array
        // entries stay null.
        if (QmSettings.dogName == breedKeji) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_keji)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_keji)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.keji_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.keji_f)
            }
        } else if (QmSettings.dogName == breedHashiqi) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_hashiqi)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_hashiqi)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.hashiqi_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.hashiqi_f)
            }
        } else if (QmSettings.dogName == breedFadou) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_fadou)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_fadou)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.fadou_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.fadou_f)
            }
        } else if (QmSettings.dogName == breedChaiquan) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_chaiquan)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_chaiquan)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.chaiquan_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.chaiquan_f)
            }
        } else if (QmSettings.dogName == breedTaidi) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_taidi)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_taidi)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.taidi_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.taidi_f)
            }
        } else if (QmSettings.dogName == breedJiwawa) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_jiwawa)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_jiwawa)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.jiwawa_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.jiwawa_f)
            }
        } else if (QmSettings.dogName == breedBage) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_bage)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_bage)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.bage_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.bage_f)
            }
        } else if (QmSettings.dogName == breedEba) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_eba)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_eba)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.ebaquan_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.ebaquan_f)
            }
        } else if (QmSettings.dogName == breedSamoye) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_samoye)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_samoye)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.samoye_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.samoye_f)
            }
        } else if (QmSettings.dogName == breedBianmu) {
            if (isAvatar) {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_dog_bianmu)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_tag_bianmu)
            } else {
                middleDog = BitmapFactory.decodeResource(context.resources, R.drawable.bianmu_b)
                topDog = BitmapFactory.decodeResource(context.resources, R.drawable.bianmu_f)
            }
        }
        // Order matters to callers: index 0 is middleDog and index 1 is topDog, whatever the
        // callers' own variable names say.
        return arrayOf(middleDog, topDog)
    }
}
