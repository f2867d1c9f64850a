/*
 * Singleton UI module built on BaseModule; BaseRecyclerAdapter reads its application to inflate
 * item rows.
 */
package com.lemon.ui

import com.lemon.common.BaseModule

object UiModule : BaseModule()
