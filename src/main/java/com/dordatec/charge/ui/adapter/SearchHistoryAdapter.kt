/*
 * Station list adapter for search history and search results; each row shows one station's name
 * from the items set through AppAdapter.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.other.Station

/**
 *    desc   : 搜索历史 and search results: one station name per row.
 */
class SearchHistoryAdapter(context: Context) : AppAdapter<Station>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_search_history) {
        private val tvName: TextView? by lazy { findViewById(R.id.tv_name) }

        override fun onBindView(position: Int) {
            // A missing station or name leaves the row's text empty.
            tvName?.text = getItem(position)?.stationName
        }
    }
}
