/*
 * Shows each charging period of a station as one row with its time range, electricity price,
 * service fee and their sum. The holder looks up its four text views once, lazily, and refills
 * them from getItem on every bind.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationDetailApi
import java.math.BigDecimal

class PeriodPriceAdapter(context: Context) : AppAdapter<StationDetailApi.ChargingTime>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_period_price) {

        private val tvPrice by lazy { findViewById<TextView>(R.id.tv_period_price_kilowatt_hour) }
        private val tvTime by lazy { findViewById<TextView>(R.id.tv_period_price_time) }
        private val tvEle by lazy { findViewById<TextView>(R.id.tv_period_price_ele) }
        private val tvSer by lazy { findViewById<TextView>(R.id.tv_period_price_ser) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            tvSer?.text = "服务费:" + "${item?.serPrice}" + "元/度"
            tvEle?.text = "电费:" + "${item?.elePrice}" + "/度"
            // BigDecimal adds the two prices without floating-point rounding and keeps the larger
            // scale of the two, so "1.2" and "0.8" give "¥2.0".
            tvPrice?.text = "¥${BigDecimal(item?.elePrice).add(BigDecimal(item?.serPrice))}"
            tvTime?.text = "当前时段：(" + "${item?.startTime}" + '-' + "${item?.endTime}" + ')'
        }
    }
}
