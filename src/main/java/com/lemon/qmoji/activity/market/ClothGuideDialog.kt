/*
 * Shows a dialog with an empty FrameLayout as content that closes on a touch outside it. When
 * shown, it stretches the content to the screen width with a 20 bottom margin converted by toPx,
 * and dims the window behind it by half.
 */
package com.lemon.qmoji.activity.market

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.lemon.common.extension.toPx
import com.lemon.common.util.DeviceUtils

class ClothGuideDialog(context: Activity, themeResId: Int): Dialog(context, themeResId) {

    private var activity: Activity = context
    private var contentView: View ?= FrameLayout(context)

    companion object {
        private const val TAG = "DialogClothGuide"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    fun init() {
        setCanceledOnTouchOutside(true)
        setContentView(contentView)
    }

    override fun show() {
        super.show()
        // The cast needs layout params, and the view only gets them once setContentView has run in
        // onCreate inside super.show(). Before that the params are null and the cast throws.
        val params = contentView?.layoutParams as FrameLayout.LayoutParams
        params.width = DeviceUtils.getScreenWidth()
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.bottomMargin = (20.toPx()).toInt()
        contentView?.layoutParams = params
        val dialogWindow = window
        val lp =  dialogWindow!!.attributes
        lp.dimAmount = .5f
        dialogWindow.attributes = lp
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
}
