/*
 * Gives every String item a holder inflated from item_message; binding writes no item data into
 * the row.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter

/**
 *    desc   : 更多消息
 */
class MessageAdapter(context: Context) : AppAdapter<String>(context) {

    /**
     * viewType is ignored, so all rows share one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }
    inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.item_message) {
        override fun onBindView(position: Int) {
        }

    }
}
