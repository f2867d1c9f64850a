/*
 * Maps a head-part type id to a pair of button bitmaps, the normal image first and the pressed
 * image second. Each call decodes both drawables anew from the given Resources, so every call
 * returns new Bitmap objects. Any id not matched by a branch falls back to the face pair.
 */
package com.lemon.qmoji.activity.editor

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lemon.qmoji.R

/**
 * Both variables are assigned in every branch, including else, so the `when` always leaves them
 * set before the Pair is built.
 */
fun loadHeadBitmaps(typeId: String, res: Resources): Pair<Bitmap, Bitmap> {
    var curBitmap: Bitmap
    var pressedBitmap: Bitmap
    // The match is on the exact string. For example, "beard" and "Eye" have no branch, so they get
    // the face buttons from the else branch.
    when (typeId) {
        "eye" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_eyes_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_eyes_pressed)
        }
        "eyebag" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_wrinkle_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_wrinkle_pressed)
        }
        "brow" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_eyebrow_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_eyebrow_pressed)
        }
        "nose" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_nose_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_nose_pressed)
        }
        "hair" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_hair_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_hair_pressed)
        }
        "mouth" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_mouth_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_mouth_pressed)
        }
        "face" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_face_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_face_pressed)
        }
        "wrinkle" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_wrinkle_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_wrinkle_pressed)
        }
        "rouge" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_blush_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_blush_pressed)
        }
        "hat" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_hat_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_hat_pressed)
        }
        "glass" -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_glasses_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_glasses_pressed)
        }
        else -> {
            curBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_face_normal)
            pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_face_pressed)
        }
    }
    // The order is fixed: first holds the normal state and second holds the pressed state.
    return Pair(curBitmap, pressedBitmap)
}
