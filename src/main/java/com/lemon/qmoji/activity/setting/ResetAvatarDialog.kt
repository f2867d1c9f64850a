/*
 * Asks the user to confirm resetting their avatar. Cancel just dismisses the dialog. Confirm wipes
 * the saved figure data, finishes every tracked activity and restarts from the gender chooser.
 * Both choices are reported to analytics.
 */
package com.lemon.qmoji.activity.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lemon.common.ActivityMgr
import com.lemon.common.extension.deleteFile
import com.lemon.common.presenter.BaseDialogFragment
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.GenderChooseActivity
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings

class ResetAvatarDialog : BaseDialogFragment() {

    private var cancelButton: TextView? = null
    private var confirmButton: TextView? = null
    private var contentText: TextView? = null

    override fun getLayoutId(): Int = R.layout.reset_figure_dialog

    override fun getAnimStyle() = R.style.popup_dialog_style

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the dialog be dismissed without choosing either button.
        this.isCancelable = true
    }

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        cancelButton = contentView.findViewById(R.id.btnCancel)
        confirmButton = contentView.findViewById(R.id.btnOK)
        contentText = contentView.findViewById(R.id.tvContent)

        cancelButton?.text = getString(R.string.str_cancel)
        confirmButton?.text = getString(R.string.str_confirm)
        contentText?.text = getString(R.string.str_reset_avatar)

        cancelButton?.setOnClickListener {
            // click cancel button
            dismiss()
            ReportManager.getInstance().report("click_reset_image_popup_no_option", ShareTarget.TOUTIAO, ShareTarget.UM)
        }
        confirmButton?.setOnClickListener {
            // click confirm button
            clearFigureData()
            dismiss()

            val intent = Intent(activity, GenderChooseActivity::class.java)
            ActivityMgr.instance().killAllActivity()
            startActivity(intent)

            ReportManager.getInstance().report("click_reset_image_popup_yes_option", ShareTarget.TOUTIAO, ShareTarget.UM)
        }
    }

    /**
     * Deletes pack.rc from both the figure directory and its backup. Resets the body, cloth, pant
     * and shoe selections, the saved flag and the gender to false, zero or unknown.
     */
    private fun clearFigureData() {
        deleteFile("${QmojiPaths.getFigureDir()}/pack.rc")
        deleteFile("${QmojiPaths.getFigureBackupDir()}/pack.rc")
        QmSettings.isBodySelected = false
        QmSettings.clothId = 0
        QmSettings.pantID = 0
        QmSettings.shoeID = 0
        QmSettings.isFigureSaved = false
        QmSettings.gender = Gender.UNKNOWN.value


        // The doggy-page reset flag is raised only when nowInDoggyPage is non-zero; otherwise it
        // is left as it was.
        if (QmSettings.nowInDoggyPage != 0)
            QmSettings.dogResetImage = true
    }

}
