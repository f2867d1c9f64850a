// Stand-in for the view-finder helper library (not served by Maven; also imported under obfuscated
// names): finds a child view by id in a view or in a fragment's view.
package com.viewkit.find.util

import android.app.Fragment
import android.view.View

object ViewFinder {
    fun findView(view: View, id: Int): View? = view.findViewById(id)

    fun <T : View> findView(fragment: Fragment, id: Int): T? = fragment.view?.findViewById(id)
}

fun <T : View> View.find(id: Int): T? = findViewById(id)
