/*
 * Binds each order in the list to one row of the item_order layout, showing station name, amount,
 * start time and a status label. The nested holder looks up its four text views lazily and fills
 * them from getItem in onBindView. The order status picks the label text, its colour and whether
 * the amount is shown.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.OrdersApi

class OrderAdapter(context: Context) : AppAdapter<OrdersApi.Order>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_order) {

        private val tvName by lazy { findViewById<TextView>(R.id.tv_name) }
        private val tvToM by lazy { findViewById<TextView>(R.id.tv_to_m) }
        private val tvTime by lazy { findViewById<TextView>(R.id.tv_time) }
        private val tvStatus by lazy { findViewById<TextView>(R.id.tv_status) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            tvName?.text = item?.stationName
            tvToM?.text = "¥${item?.toM}"
            tvTime?.text = item?.startTime

            // Only "PAYED" shows the amount; any other status, null included, gets the same
            // charging label with the amount hidden.
            when (item?.orderStatus) {
                "PAYED" -> {
                    tvStatus?.text = "已支付"
                    tvStatus?.setTextColor(context.getColor(R.color.c_ff2d5cc2))
                    // Visibility is set again on every bind because holders are reused; without it
                    // a row could keep the previous order's state.
                    tvToM?.visibility = View.VISIBLE
                }
                "UNPAYED" -> {
                    tvStatus?.text = "正在充电中"
                    tvStatus?.setTextColor(context.getColor(R.color.c_3dc02a))
                    tvToM?.visibility = View.GONE
                }
                else -> {
                    tvStatus?.text = "正在充电中"
                    tvStatus?.setTextColor(context.getColor(R.color.c_3dc02a))
                    tvToM?.visibility = View.GONE
                }
            }
        }
    }
}
