/*
 * Warns that storage space is short, in a dialog that can't be dismissed without pressing one of
 * its two buttons. Its four views get their text from string resources once the layout is
 * inflated. Both buttons end the app's process. The OK button first dismisses the dialog and opens
 * the system's internal storage settings screen.
 */
package com.lemon.qmoji.activity.splash

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.viewkit.find.util.ViewFinder
import com.lemon.common.presenter.BaseDialogFragment
import com.lemon.qmoji.R

class NoSpaceWarningDialog : BaseDialogFragment() {

    /**
     * Each view is found in initView and stays null if the layout lacks it; every later use goes
     * through a safe call, so a missing view is skipped.
     */
    private var cancelButton : TextView? = null
    private var okButton : TextView? = null
    private var contentText : TextView? = null
    private var titleText : TextView? = null

    override fun getLayoutId() = R.layout.nospace_warning_dialog

    override fun getAnimStyle() = R.style.popup_dialog_style

    override fun getDialogWidthRatio() = 0.8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With isCancelable false, the back key and touches outside the dialog do nothing, so the
        // only ways out are the two buttons.
        isCancelable = false
    }

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        cancelButton = ViewFinder.findView(contentView, R.id.btnCancel) as TextView?
        okButton = ViewFinder.findView(contentView, R.id.btnOK) as TextView?
        contentText = ViewFinder.findView(contentView, R.id.tvContent) as TextView?
        titleText = ViewFinder.findView(contentView, R.id.tvTitle) as TextView?

        cancelButton?.text = getString(R.string.str_sdcard_nospace_warning_no)
        okButton?.text = getString(R.string.str_sdcard_nospace_warning_ok)
        contentText?.text = getString(R.string.str_sdcard_nospace_warning_content)
        titleText?.text = getString(R.string.str_sdcard_nospace_warning_title)

        cancelButton?.setOnClickListener {
                terminateProcess()
        }
        okButton?.setOnClickListener {
            dismiss()
            val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            // The settings intent is started before the process is killed on the next line, so the
            // settings screen opens as this app exits.
            startActivity(intent)
            terminateProcess()
        }
    }

    private fun terminateProcess() {
        // Kills this app's own process by its pid, then calls System.exit with status 1.
        Process.killProcess(Process.myPid())
        System.exit(1)
    }
}
