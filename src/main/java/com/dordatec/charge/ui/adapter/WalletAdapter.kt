/*
 * Lists wallet history rows. Each record is shown as a recharge or a consumption, with its amount
 * and payment time.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.UserConsumptionInfoApi

class WalletAdapter(context: Context) : AppAdapter<UserConsumptionInfoApi.Consume>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_wallet_record) {

        private val ivRecord by lazy { findViewById<ImageView>(R.id.iv_record) }
        private val tvRecord by lazy { findViewById<TextView>(R.id.tv_record) }
        private val tvMoney by lazy { findViewById<TextView>(R.id.tv_money) }
        private val tvTime by lazy { findViewById<TextView>(R.id.tv_time) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            // Comparing from the literal side copes with a null item. Only "R" counts as a
            // recharge; any other type, or null, shows the consumption icon and label.
            if ("R" == item?.consumType) {
                ivRecord?.setImageResource(R.drawable.ic_recharge)
                tvRecord?.text = "充值"
            } else {
                ivRecord?.setImageResource(R.drawable.ic_consumption)
                tvRecord?.text = "消费"
            }
            // Amount and time are shown exactly as the API gives them, with no formatting here.
            tvMoney?.text = item?.money
            tvTime?.text = item?.payTime
        }
    }

}
