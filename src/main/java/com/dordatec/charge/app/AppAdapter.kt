/*
 * Base adapter that keeps its rows' items in a list. setData replaces them and redraws every row,
 * and addData appends them and reports only the inserted range. Each AppViewHolder inflates its
 * row layout against the RecyclerView the adapter is attached to.
 */
package com.dordatec.charge.app

import android.content.Context
import android.view.LayoutInflater
import androidx.annotation.LayoutRes
import com.dordatec.charge.base.BaseAdapter

/**
 *    desc   : 列表数据适配器基类: holds the rows' items; each row inflates its own layout.
 */
abstract class AppAdapter<T>(context: Context) : BaseAdapter<AppAdapter<T>.AppViewHolder>(context) {

    private val items = ArrayList<T?>()

    /** The items shown; assigning replaces them. */
    var data: List<T?>
        get() = items
        /**
         * Renamed on the JVM because a setter named setData(List) would clash with the setData
         * function below.
         */
        @JvmName("assignData")
        set(value) = setData(value)

    val count: Int
        get() = items.size

    override fun getItemCount(): Int = items.size

    /**
     * An out-of-range position, such as -1, gives null instead of throwing.
     */
    fun getItem(position: Int): T? = items.getOrNull(position)

    fun setData(data: List<T?>?) {
        items.clear()
        if (data != null) {
            items.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun addData(data: List<T?>?) {
        if (data.isNullOrEmpty()) {
            return
        }
        val start = items.size
        items.addAll(data)
        // For example, 10 rows plus 7 new ones reports positions 10 to 16 as inserted.
        notifyItemRangeInserted(start, data.size)
    }

    abstract inner class AppViewHolder(@LayoutRes id: Int) :
        BaseAdapter.ViewHolder(LayoutInflater.from(context).inflate(id, recyclerView, false))
}
