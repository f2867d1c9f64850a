package com.lemon.ui

import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.ui.b.SelectableAdapter
import com.lemon.ui.b.create
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SelectableAdapterTest {

    private fun settle() = repeat(20) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun selectionFollowsTheItemIdAcrossSetData() {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.itemAnimator = null
        val adapter = SelectableAdapter<String>(R.layout.layout_head_item, { _, _, _ -> })
        list.adapter = adapter
        adapter.setData(listOf(create("a", 1), create("b", 2), create("c", 3)))
        adapter.selectItem(2)
        settle()
        list.measure(0, 0); list.layout(0, 0, 400, 2000)
        assertEquals(listOf(false, true, false), (0 until list.childCount).map { list.getChildAt(it).isSelected })

        adapter.setData(listOf(create("b", 2), create("c", 3), create("a", 1)))
        settle()
        list.measure(0, 0); list.layout(0, 0, 400, 2000)
        assertEquals(listOf(true, false, false), (0 until list.childCount).map { list.getChildAt(it).isSelected })
    }
}
