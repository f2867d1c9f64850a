/*
 * Tests the list adapters and EmptyRecyclerView on a plain RecyclerView with a vertical
 * LinearLayoutManager and no item animator. Before each check the test calls settle, which sleeps
 * and idles the main looper twenty times. It then measures the list and lays it out at 400 by 2000
 * so its children reflect the adapter's data. Selection is read from each child's isSelected flag
 * or from the item id tag that a callback reports.
 */
package com.lemon.ui

import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.ui.adapter.BaseRecyclerAdapter
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.create
import com.lemon.ui.views.EmptyRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SelectableAdapterTest {

    /**
     * Twenty rounds of a 10 ms sleep followed by a main-looper idle.
     */
    private fun settle() = repeat(20) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

    private fun verticalList() = RecyclerView(RuntimeEnvironment.getApplication()).apply {
        layoutManager = LinearLayoutManager(context)
        // With no item animator, changed rows are rebound in place, so the children match the data
        // as soon as layout runs.
        itemAnimator = null
    }

    @Test
    fun selectionFollowsTheItemIdAcrossSetData() {
        val list = verticalList()
        val adapter = SelectableAdapter<String>(R.layout.layout_head_item, { _, _, _ -> })
        list.adapter = adapter
        // Each item is created with its own id; selectItem(2) picks the item with id 2, which is
        // b, the second row here.
        adapter.setData(listOf(create("a", 1), create("b", 2), create("c", 3)))
        adapter.selectItem(2)
        settle()
        list.measure(0, 0); list.layout(0, 0, 400, 2000)
        assertEquals(listOf(false, true, false), (0 until list.childCount).map { list.getChildAt(it).isSelected })

        // The reordered list puts id 2 first, and the selection moves with it to the first row.
        adapter.setData(listOf(create("b", 2), create("c", 3), create("a", 1)))
        settle()
        list.measure(0, 0); list.layout(0, 0, 400, 2000)
        assertEquals(listOf(true, false, false), (0 until list.childCount).map { list.getChildAt(it).isSelected })
    }

    private fun laidOut(list: RecyclerView) { settle(); list.measure(0, 0); list.layout(0, 0, 400, 2000) }

    @Test
    fun aViewRecycledToAnotherItemNoLongerReportsTheOldItemsSelection() {
        val list = verticalList()
        val reported = mutableListOf<Any?>()
        // The selection callback records the item id tag of each view it is given.
        val adapter = SelectableAdapter<String>(R.layout.layout_head_item, { _, _, _ -> }, onSelectionChanged = { _, view, _ -> reported.add(view.getTag(R.id.adapter_seletable_item_id)) }, selectionEnabled = true)
        list.adapter = adapter
        adapter.setData(listOf(create("a", 1), create("b", 2)))
        laidOut(list)
        adapter.setData(listOf(create("c", 3), create("d", 4)))
        laidOut(list)
        // Id 1 belonged to the first data set; the views now show ids 3 and 4, so none reports the
        // old selection and the list stays empty.
        adapter.selectItem(1)
        settle()
        assertEquals(emptyList<Any?>(), reported)
    }

    @Test
    fun rowsAfterAHeaderAreRefreshedAndAppendedInPlace() {
        val list = verticalList()
        val adapter = BaseRecyclerAdapter<String>(R.layout.layout_head_item, { view, _, item -> view?.tag = item }, null, null)
        list.adapter = adapter
        // The header takes position 0 and has no tag, so data rows start at 1 and must be offset
        // by one on every refresh and append.
        adapter.addHeaderView(View(list.context))
        adapter.setData(listOf("a", "b"))
        laidOut(list)
        adapter.setData(listOf("c", "d"))
        laidOut(list)
        assertEquals(listOf(null, "c", "d"), (0 until list.childCount).map { list.getChildAt(it).tag })
        adapter.addData(listOf("e"))
        laidOut(list)
        assertEquals(listOf(null, "c", "d", "e"), (0 until list.childCount).map { list.getChildAt(it).tag })
    }

    @Test
    fun theEmptyViewFollowsANewAdapterAndAWholeDataSetChange() {
        val list = EmptyRecyclerView(RuntimeEnvironment.getApplication())
        val placeholder = View(list.context)
        list.setEmptyView(placeholder)
        var count = 0
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = count
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        list.adapter = adapter
        // An adapter with no items shows the placeholder and hides the list as soon as the adapter
        // is set.
        assertTrue(placeholder.visibility == View.VISIBLE && list.visibility == View.GONE)
        count = 2
        // notifyDataSetChanged alone, with no layout pass, swaps the two visibilities back.
        adapter.notifyDataSetChanged()
        assertTrue(placeholder.visibility == View.GONE && list.visibility == View.VISIBLE)
    }
}
