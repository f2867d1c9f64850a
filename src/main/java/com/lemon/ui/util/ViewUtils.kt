/*
 * Extension helpers that switch a view's visibility and load an image string into an ImageView
 * through Glide with a cross-fade. The three loaders differ only in caching: the plain one uses
 * Glide's defaults, and the other two center-crop and cache on disk, with one of them also
 * bypassing the memory cache. The top-level functions at the end just delegate to the extensions.
 */
package com.lemon.ui.util

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

fun <T : View> T.show() {
    visibility = View.VISIBLE
}

/**
 * GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
 */
fun <T : View> T.hide() {
    visibility = View.GONE
}

fun ImageView.loadImage(pic: String) {
    // An empty string starts no request, so whatever image the view already shows stays in place.
    if (!TextUtils.isEmpty(pic))
        Glide.with(this)
                .load(pic)
                .transition(DrawableTransitionOptions().crossFade())
                .into(this)
}

fun ImageView.loadImageSkipMemory(pic: String) {
    // With the memory cache skipped, each call reads from the disk cache or the source again.
    if (!TextUtils.isEmpty(pic))
        Glide.with(this)
                .load(pic)
                .apply(RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true))
                .transition(DrawableTransitionOptions().crossFade())
                .into(this)
}

fun ImageView.loadImageDiskCache(pic: String) {
    if (!TextUtils.isEmpty(pic))
        Glide.with(this)
                .load(pic)
                .apply(RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                .transition(DrawableTransitionOptions().crossFade())
                .into(this)
}

@JvmName("showView") fun <T : View> show(view: T) = view.show()

@JvmName("hideView") fun <T : View> hide(view: T) = view.hide()

@JvmName("loadImageInto") fun loadImage(view: ImageView, pic: String) = view.loadImage(pic)

@JvmName("loadImageDiskCacheInto") fun loadImageDiskCache(view: ImageView, pic: String) = view.loadImageDiskCache(pic)
