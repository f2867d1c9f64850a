/*
 * Inflates the sticker market header and loads the banner image from QmSettings.bannerUrl into it.
 * Tapping the banner opens QmSettings.bannerDeeplinkUrl as an intent URI, if that URL is set and
 * checkQuickClick(800) returns false.
 */
package com.lemon.qmoji.activity.market

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.lemon.common.util.QuickClickUtil
import com.lemon.qmoji.R
import com.lemon.qmoji.data.QmSettings
import com.lemon.ui.util.loadImage
import com.lemon.ui.views.TouchImageView

class MarketHeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var bannerView: TouchImageView? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.sticker_market_header, this).apply {
                bannerView = findViewById(R.id.bannerIV)

                // The banner URL is read only once, at construction. A later change to
                // QmSettings.bannerUrl does not reload the image.
                loadBanner(QmSettings.bannerUrl)

                bannerView?.setOnClickListener {
                    // The deeplink is read again on each tap, so it may change after the view is
                    // built. While it is empty, taps do nothing.
                    if(QmSettings.bannerDeeplinkUrl.isNotEmpty()) {
                        if(!QuickClickUtil.checkQuickClick(800)) {
                            // The intent carries only a URI. A URI that nothing handles
                            // leaves the tap without effect.
                            val intent = Intent()
                            intent.data = Uri.parse(QmSettings.bannerDeeplinkUrl)
                            try {
                                context.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                            }
                        }
                    }
                }
            }
    }

    /**
     * Does nothing when bannerIV was not found in the inflated layout.
     */
    private fun loadBanner(url: String) {
        bannerView?.let { loadImage(it, url) }
    }
}
