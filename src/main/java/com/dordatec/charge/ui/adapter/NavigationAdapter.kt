/*
 * Bottom navigation bar adapter. Items are added one at a time, and each row shows its icon and
 * title, marked selected when its position equals selectedPosition. A tap on another tab asks the
 * OnNavigationListener, and only a true answer moves the selection and rebinds every row.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter

/**
 *    desc   : 首页底部导航: one cell per menu item, side by side; the selected one is highlighted.
 */
class NavigationAdapter(context: Context) : AppAdapter<NavigationAdapter.MenuItem>(context) {

    /**
     * Starts at 0, so the first tab is highlighted until another is chosen.
     */
    private var selectedPosition = 0
    private var listener: OnNavigationListener? = null

    fun addItem(item: MenuItem) {
        addData(listOf(item))
    }

    fun setOnNavigationListener(listener: OnNavigationListener?) {
        this.listener = listener
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Every row is rebound so that both the old tab and the new tab redraw.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_home_navigation) {
        private val ivIcon: ImageView? by lazy { findViewById(R.id.iv_main_navigation_icon) }
        private val tvTitle: TextView? by lazy { findViewById(R.id.tv_main_navigation_title) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            ivIcon?.setImageDrawable(item?.drawable)
            tvTitle?.text = item?.text
            val selected = position == selectedPosition
            // The icons are selectors on the selected state.
            itemView.isSelected = selected
            tvTitle?.setTextColor(context.getColor(if (selected) R.color.c_ff2d5cc2 else R.color.c_999))
            // Replaces any click listener that BaseAdapter set on this row just before, so taps
            // reach the navigation listener rather than an item click listener.
            itemView.setOnClickListener {
                // A tab already selected is not selected again; the listener may refuse the change.
                if (position != selectedPosition && listener?.onNavigationItemSelected(position) == true) {
                    // With no listener set, the test is null == true, which is false, so the tab
                    // never changes.
                    setSelectedPosition(position)
                }
            }
        }
    }

    /**
     * Either field may be null, which leaves the cell's image or title empty.
     */
    class MenuItem(val text: String?, val drawable: Drawable?)

    interface OnNavigationListener {
        /**
         * Return true to let the tab become selected.
         */
        fun onNavigationItemSelected(position: Int): Boolean
    }
}
