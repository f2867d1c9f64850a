/*
 * Base dialog fragment that builds a dialog with no title, a transparent window background and the
 * subclass animation, then inflates the subclass layout. It runs initData with the fragment
 * arguments before initView. Once the activity exists, the window is sized to a fraction of the
 * screen width, with wrap-content height.
 */
package com.lemon.common.presenter

import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.annotation.StyleRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.lemon.common.util.DisplayHelper

/**
 * fun:Dialog弹窗基类
 */
abstract class BaseDialogFragment : DialogFragment() {

    //子类填充布局ID
    @LayoutRes
    protected abstract fun getLayoutId(): Int
    //弹窗动画样式
    @StyleRes
    protected abstract fun getAnimStyle(): Int

    //设置dialog的宽度，占屏幕宽度的几分之几
    protected open fun getDialogWidthRatio() = 0.72
    //设置dialog是否可以取消
    protected open fun isDialogCancelable() = true


    protected abstract fun initView(contentView: View, savedInstanceState: Bundle?)

    //不需要初始化数据的子类可以不用声明重写该方法
    protected open fun initData(data: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the value is in place before the dialog is created.
        isCancelable = isDialogCancelable()
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is set, so this happens ahead of
        // inflation.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.attributes.windowAnimations = getAnimStyle()
        return inflater!!.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData(arguments)
        initView(view!!, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog!!.window
        val params = window?.attributes
        val screenWidth = DisplayHelper.getScreenWidth(activity)
        // The default ratio of 0.72 on a screen 1080px wide gives (1080*0.72).toInt() = 777px.
        params?.width = (screenWidth * getDialogWidthRatio()).toInt()
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog!!.window?.attributes = params
    }

}
