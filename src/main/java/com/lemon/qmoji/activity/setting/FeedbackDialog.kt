/*
 * Collects a feedback message and optional contact text in a dialog pinned to the top and posts
 * them through the app's HTTP API. The send button starts disabled. A text watcher on the message
 * field enables it and updates a length counter, and pressing it disables it again while the
 * request runs. A successful reply shows a toast, reports a status event and dismisses the dialog
 * a second later. A failed reply or network error re-enables sending so the user can retry.
 */
package com.lemon.qmoji.activity.setting

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lemon.common.net.HttpApi
import com.lemon.common.presenter.BaseDialogFragment
import com.lemon.common.util.KeyBoardHelper
import com.lemon.qmoji.R
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.api.QmojiApi
import com.lemon.qmoji.data.model.FeedbackModel
import com.lemon.qmoji.data.response.FeedbackResponse
import com.lemon.ui.util.showToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackDialog : BaseDialogFragment() {

    companion object {
        var maxLength = 200
            private set
    }

    override fun isDialogCancelable(): Boolean = true

    override fun getDialogWidthRatio(): Double = 0.96

    override fun getLayoutId(): Int = R.layout.feedback_dialog

    override fun getAnimStyle(): Int = R.style.feedback_dialog_style

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Anchors the dialog window to the top of the screen before the base class builds the
        // content view.
        dialog.window.setGravity(Gravity.TOP)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        setupViews()

        ReportManager.getInstance().report("show_feedback_page", ShareTarget.TOUTIAO, ShareTarget.UM)
    }

    override fun onResume() {
        super.onResume()
        // Raises the soft keyboard for the message field, after a delay, each time the dialog
        // resumes.
        KeyBoardHelper.showKeyBoardDelayed(view.findViewById<EditText>(ViewIds.etMessage))
    }

    private fun setupViews() {
        view.findViewById<EditText>(ViewIds.etMessage).requestFocus()
        view.findViewById<ImageView>(ViewIds.sendBtn).isEnabled = false
        view.findViewById<ImageView>(ViewIds.sendBtn).setOnClickListener {
            // send
            sendFeedbackRequest()
        }

        view.findViewById<EditText>(ViewIds.etMessage).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The counter and the button both use the trimmed text. Whitespace-only input such
                // as three spaces leaves sending off and shows 0 of the maximum, and " hi " counts
                // as 2.
                val content = s.toString().trim()
                if (content.isEmpty()) {
                    view.findViewById<ImageView>(ViewIds.sendBtn).isEnabled = false
                    view.findViewById<TextView>(ViewIds.tvCountLength).text = String.format(getString(R.string.str_seperator), 0, maxLength)
                    view.findViewById<TextView>(ViewIds.tvCountLength).setTextColor(resources.getColor(R.color.btn_cancel_press_color))
                } else {
                    view.findViewById<ImageView>(ViewIds.sendBtn).isEnabled = true
                    view.findViewById<TextView>(ViewIds.tvCountLength).text = String.format(getString(R.string.str_seperator), content.length, maxLength)
                    // The highlight color applies only at exactly the maximum, for example 200 of
                    // 200; any other length keeps the normal counter color.
                    if (content.length == maxLength) {
                        view.findViewById<TextView>(ViewIds.tvCountLength).setTextColor(resources.getColor(R.color.btn_commit_normal_color))
                    } else {
                        view.findViewById<TextView>(ViewIds.tvCountLength).setTextColor(resources.getColor(R.color.btn_cancel_press_color))
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun sendFeedbackRequest() {
        // Disabling first blocks repeat taps while the call is pending; only the failure paths
        // turn the button back on.
        view.findViewById<ImageView>(ViewIds.sendBtn).isEnabled = false
        val api = HttpApi.newInstance<QmojiApi>()
        val body = FeedbackModel()
        body.setContact(view.findViewById<EditText>(ViewIds.etContact).text.toString())
        body.setContent(view.findViewById<EditText>(ViewIds.etMessage).text.toString())

        val call = api?.feedback(body)
        call?.enqueue(object : Callback<FeedbackResponse> {

            override fun onResponse(call: Call<FeedbackResponse>?, response: Response<FeedbackResponse>?) {
                val feedbackRes = response?.body()
                // Only a body whose ret equals "0" counts as success; a missing body or any other
                // ret takes the failure path.
                if (feedbackRes?.ret == "0") {
                    // The callback can arrive after the dialog is detached, so getString and the
                    // toast run only while the fragment is added.
                    if (isAdded)
                        showToast(this@FeedbackDialog, getString(R.string.str_send_succ))
                    sendStatusEvent("success")
                    // The one-second delay lets the success toast show before the dialog closes;
                    // view may already be gone, hence the null-safe calls.
                    view?.findViewById<ImageView>(ViewIds.sendBtn)?.postDelayed(object : Runnable {
                        override fun run() {
                            dismiss()
                        }
                    }, 1000)
                } else {
                    view?.findViewById<ImageView>(ViewIds.sendBtn)?.isEnabled = true
                    if (isAdded)
                        showToast(this@FeedbackDialog, getString(R.string.str_send_fail))
                    sendStatusEvent("failed")
                }
            }

            // A transport error is handled like a rejected reply: sending is re-enabled, a failed
            // status is reported, and a failure toast shows if the fragment is still added.
            override fun onFailure(call: Call<FeedbackResponse>?, throwable: Throwable?) {
                view?.findViewById<ImageView>(ViewIds.sendBtn)?.isEnabled = true
                sendStatusEvent("failed")
                if (isAdded)
                    showToast(this@FeedbackDialog, getString(R.string.str_send_fail))
            }

        })
    }

    /**
     * Reports the send outcome as a single status parameter, success or failed, to both analytics
     * targets.
     */
    private fun sendStatusEvent(status: String) {
        val params = hashMapOf(
                "status" to status
        )

        ReportManager.getInstance().report("send_feedback_status", params, ShareTarget.TOUTIAO, ShareTarget.UM)
    }

}
