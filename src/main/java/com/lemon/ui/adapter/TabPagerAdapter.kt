/*
 * FragmentPagerAdapter backed by a fixed list of title and fragment pairs. The page position
 * indexes that list to give both the fragment and its tab title.
 */
package com.lemon.ui.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.lemon.common.presenter.BaseFragment

class TabPagerAdapter private constructor (fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Assigned by both public constructors right after the private constructor runs.
     */
    lateinit var fragments: List<Pair<String, BaseFragment>>

    /**
     * The vararg pairs are copied into a list.
     */
    constructor(fm: FragmentManager, vararg fragments: Pair<String, BaseFragment>) : this(fm) {
        this.fragments = fragments.toList()
    }

    constructor(fm: FragmentManager, fragments: List<Pair<String, BaseFragment>>) : this(fm) {
        this.fragments = fragments.toList()
    }

    /**
     * A position past the end gives null instead of throwing.
     */
    override fun getItem(position: Int): Fragment? {
        return if (position < fragments.size) {
            fragments[position].second
        } else {
            null
        }
    }

    override fun getCount(): Int = fragments.size

    /**
     * The title is the first value of the pair.
     */
    override fun getPageTitle(position: Int): CharSequence? = if (position < fragments.size) fragments[position].first else null
}
