/*
 * Shows a dialog that the user cannot cancel, half the screen wide, with a loading animation
 * picked by gender; the animation starts when the view is built and stops on dismiss.
 */
package com.lemon.qmoji.activity.editor

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.lemon.common.presenter.BaseDialogFragment
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.R
import com.lemon.qmoji.data.QmSettings

class EditorFragment : BaseDialogFragment() {

    override fun getAnimStyle() = R.style.popup_dialog_style

    override fun isDialogCancelable() = false

    override fun getDialogWidthRatio() = 0.5

    override fun getLayoutId(): Int = R.layout.figure_save_dialog

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        // The boy drawable is used only when the stored gender is boy; every other value gets the
        // girl drawable.
        val loadingId = if (QmSettings.isBoyGender) {
            R.drawable.ic_create_loading_boy
        } else {
            R.drawable.ic_create_loading_girl
        }
        view!!.findViewById<EditorLoadingView?>(AppResources.ViewIds.editorLoading)?.startLoading(loadingId)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // The view may already be gone here, so the safe calls skip stopping the animation.
        view?.findViewById<EditorLoadingView?>(AppResources.ViewIds.editorLoading)?.stopLoading()
    }
}
