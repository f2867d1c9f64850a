/*
 * Shows and hides the soft keyboard through InputMethodManager for a given EditText or View, and
 * keeps a caller-supplied keyboard height in mHeight. The short showInputKeyboard overload
 * forwards with needFocus true, and showKeyBoardDelayed runs it after 300 ms on a Handler.
 */
package com.lemon.common.util

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardHelper {

    internal var mHeight = 0

    fun initKeyBoardHeight(height: Int) {
        mHeight = height
    }

    fun showInputKeyboard(edit: EditText?, flags: Int, needFocus: Boolean) {
        if (edit != null) {
            edit.setVisibility(View.VISIBLE)
            edit.setFocusable(true)
            edit.setFocusableInTouchMode(true)
            if (needFocus) {
                edit.requestFocus()
            }
            val imm = edit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(edit, flags)
            // After the keyboard is shown, the cursor moves to the end of any existing text; empty
            // text skips setSelection.
            if (edit.text.toString().length > 0) {
                edit.setSelection(edit.text.length)
            }
        }
    }

    @JvmOverloads
    fun showInputKeyboard(edit: EditText?, flags: Int = 0) {
        if (edit != null) {
            showInputKeyboard(edit, flags, true)
        }
    }

    fun hideInputKeyboard(context: Context?, edit: EditText?) {
        if (edit != null && context != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(edit.windowToken, 0)
        }
    }

    fun showKeyBoardDelayed(edit: EditText) {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        Handler().postDelayed({ showInputKeyboard(edit) }, 300)
    }

    /**
     * 隐藏系统键盘
     */
    fun hideSystemKeyBoard(context: Context?, v: View?) {
        if (context != null && v != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

}
