/*
 * Base fragment that inflates the layout named by getLayoutId and, once the view exists, calls
 * initData with the fragment arguments before initView, so subclasses can read arguments before
 * building views.
 */
package com.lemon.common.presenter

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseFragment: Fragment() {

    /**
     * Bound to the main looper, so blocks given to uithread run on the UI thread whatever thread
     * calls it.
     */
    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun uithread(delay: Long = 0, block: () -> Unit) {
        if (delay <= 0L) {
            uiHandler.post({ block() })
        } else {
            uiHandler.postDelayed({ block() }, delay)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData(arguments)
        initView(view!!, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(getLayoutId(), container, false)

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView(contentView: View, savedInstanceState: Bundle?)

    protected open fun initData(data: Bundle?) {}


}
