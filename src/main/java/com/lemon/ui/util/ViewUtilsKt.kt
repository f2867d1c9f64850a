package com.lemon.ui.util

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.a.a.c.b.h
import com.a.a.c.d.c.b_2
import com.a.a.c_2
import com.a.a.g.d_2

fun <T : View> T.show() {
    visibility = View.VISIBLE
}

fun <T : View> T.hide() {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = View.GONE
}

fun ImageView.loadImage(pic: String) {
    // An empty URL starts no request, so the view keeps whatever it already shows.
    if (!TextUtils.isEmpty(pic))
        c_2.cl(this)
                .aQ(pic)
                .a(b_2().rv())
                .a(this)
}

fun ImageView.loadImageSkipMemory(pic: String) {
    if (!TextUtils.isEmpty(pic))
        // Same chain as loadImage with one extra options object added before the view is bound.
        c_2.cl(this)
                .aQ(pic)
                .a(d_2().sc().b(h.afi)
                        .az(true))
                .a(b_2().rv())
                .a(this)
}

fun ImageView.loadImageDiskCache(pic: String) {
    if (!TextUtils.isEmpty(pic))
        c_2.cl(this)
                .aQ(pic)
                .a(d_2().sc().b(h.afi))
                .a(b_2().rv())
                .a(this)
}
