/*
 * Generic RecyclerView adapter that holds one list of items plus an optional header view shown at
 * row 0. Every list change and header addition goes through runAsync, which queues a block on one
 * background thread and then runs it on the UI thread. So items is only changed and notified
 * there, in the order the calls were made, and callers get the adapter back before the change has
 * applied. Binding maps each row to an item index, wires the click callbacks and hands the view to
 * viewBinder.
 */
package com.lemon.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.lemon.common.extension.inflate
import com.lemon.ui.UiModule
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * viewBinder gets the item view, the item's index in items and the item; the click callbacks get
 * the adapter as well.
 */
open class BaseRecyclerAdapter<T>(private val layoutResId: Int, private val viewBinder: (View?, Int, T) -> Unit, val onItemClick: ((BaseRecyclerAdapter<T>, View, Int, T) -> Unit)?, val onItemLongClick: ((BaseRecyclerAdapter<T>, View, Int, T) -> Unit)?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    /**
     * When non-null, row 0 is the header and every item row is shifted down by one.
     */
    private var headerView: View? = null

    /**
     * Changed only inside runAsync blocks, which run on the UI thread.
     */
    protected val items = mutableListOf<T>()

    companion object {
        // These view type ids live in the companion, so every adapter shares them; because they
        // are var, changing one affects all instances.
        var headerType: Int = 1
        var itemType: Int = 2
    }

    /**
     * Created on the first runAsync call; having one thread keeps queued updates running one after
     * another.
     */
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ViewHolder, position)
    }

    /**
     * The header row gets no listeners and no viewBinder call here.
     */
    open fun bindItem(holder: ViewHolder?, position: Int) {
        if (!isHeaderPosition(position)) {
            val bindPosition = getBindPosition(holder)
            // bindPosition is captured at bind time, so a click reports the index from the last
            // bind; for example, row 3 with a header reports index 2.
            holder?.itemView?.setOnClickListener { onItemClick?.invoke(this, holder.itemView, bindPosition, items[bindPosition]) }
            if (onItemLongClick != null && holder != null) {
                // The long-click listener is only set when a callback exists, and it returns true
                // so the event is consumed.
                holder.itemView?.setOnLongClickListener { onItemLongClick.invoke(this, holder.itemView, bindPosition, items[bindPosition]); true }
            }
            viewBinder.invoke(holder?.itemView, bindPosition, items[bindPosition])
        }
    }

    // Maps the adapter position to an index in items, skipping the header
    protected fun getBindPosition(holder: ViewHolder?): Int = if (holder != null && holder.adapterPosition > 0) {
        if (hasHeader()) {
            holder.adapterPosition - 1
        } else {
            holder.adapterPosition
        }
    } else {
        // A null holder, row 0 or a negative adapterPosition all give index 0.
        0
    }

    override fun getItemViewType(position: Int): Int = if (isHeaderPosition(position)) {
        headerType
    } else {
        itemType
    }

    private fun hasHeader(): Boolean = headerView != null

    fun isHeaderPosition(position: Int): Boolean = hasHeader() && position == 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = createHolder(parent, viewType)

    /**
     * A header holder is only made while a header exists, and every header holder wraps the same
     * headerView.
     */
    fun createHolder(parent: ViewGroup, viewType: Int): ViewHolder = if (hasHeader() && viewType == headerType) {
        ViewHolder(headerView)
    } else {
        // The parent supplies layout params, but the view is not attached to it.
        ViewHolder(UiModule.application.inflate(layoutResId, parent, false))
    }

    /**
     * A null view leaves the adapter unchanged.
     */
    fun addHeaderView(view: View?) {
        runAsync {
            if (view != null) {
                headerView = view
                notifyItemInserted(0)
            }
        }
    }

    /**
     * Replaces every item; the notifications are built from the old and new sizes, not from the
     * item contents.
     */
    fun setData(newDatas: List<T>): BaseRecyclerAdapter<T> {
        runAsync {
            // Example: 5 old and 3 new items give notifyItemRangeChanged(0, 3) then
            // notifyItemRangeRemoved(3, 2); 3 old and 5 new give notifyItemRangeChanged(0, 3) then
            // notifyItemRangeInserted(3, 2). A header shifts every row by one.
            val size: Int = items.size
            val size1: Int = newDatas.size
            val min = Math.min(size, size1)
            val first = if (hasHeader()) 1 else 0
            items.clear()
            items.addAll(newDatas)
            notifyItemRangeChanged(first, min)
            if (size1 > size) {
                notifyItemRangeInserted(first + size, (size1 - size))
            } else {
                notifyItemRangeRemoved(first + size1, size - size1)
            }
        }
        return this
    }

    /**
     * With refresh set this behaves like setData; otherwise the new items are appended after the
     * existing ones.
     */
    fun addData(newDatas: List<T>, refresh: Boolean = false): BaseRecyclerAdapter<T> = if (refresh) {
        setData(newDatas)
    } else {
        runAsync {
            // The start row is the size before appending, after any header, e.g. 4 items plus 2
            // new gives notifyItemRangeInserted(4, 2), or (5, 2) with a header.
            val size = items.size + if (hasHeader()) 1 else 0
            items.addAll(newDatas)
            notifyItemRangeInserted(size, newDatas.size)
        }
        this
    }

    // Queues the block on the adapter's single-thread executor, then runs it on the UI thread
    fun runAsync(block: () -> Unit): BaseRecyclerAdapter<T> {
        doAsync(executorService = executor) {
            uiThread { block() }
        }
        return this
    }

    /**
     * One extra row for the header.
     */
    override fun getItemCount(): Int = if (hasHeader()) {
        items.size + 1
    } else {
        items.size
    }
}
