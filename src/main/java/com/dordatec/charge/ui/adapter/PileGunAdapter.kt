/*
 * Adapter for a station's charging guns, one gun per row. Each row shows the gun number, the
 * connector id, a status icon and label chosen from gunStatus, and the SOC, current and voltage
 * readings.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationGunsApi

/**
 *    desc   : 充电枪: number, state, and the charge's SOC, current and voltage.
 */
class PileGunAdapter(context: Context) : AppAdapter<StationGunsApi.StationGun.Pile.Gun>(context) {

    /**
     * Every row uses the same holder type and layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_gun_dcac) {
        private val tvName: TextView? by lazy { findViewById(R.id.tv_gun_name) }
        private val tvNumber: TextView? by lazy { findViewById(R.id.tv_gun_number) }
        private val ivStatus: ImageView? by lazy { findViewById(R.id.iv_status) }
        private val tvStatus: TextView? by lazy { findViewById(R.id.tv_status) }
        private val tvSoc: TextView? by lazy { findViewById(R.id.tv_gun_soc) }
        private val tvCurrent: TextView? by lazy { findViewById(R.id.tv_gun_current_curr) }
        private val tvVoltage: TextView? by lazy { findViewById(R.id.tv_gun_current_voltage) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            // For example, a gunNum of 2 shows 2号枪.
            tvName?.text = "${item?.gunNum}号枪"
            // The connector id is the gun number typed in on the scan screen.
            tvNumber?.text = item?.connectorId
            // gunStatus is the connector state code: 0 offline, 1 idle, 2 occupied but not charging,
            // 3 charging, 4 reserved, 255 fault; anything else shows as offline.
            when (item?.gunStatus) {
                "1" -> showStatus(R.drawable.ic_pile_idle, "空闲")
                "2" -> showStatus(R.drawable.ic_pile_unplugged, "未充电")
                "3" -> showStatus(R.drawable.ic_pile_charging, "充电中")
                "4" -> showStatus(R.drawable.ic_pile_unplugged, "已预约")
                "255" -> showStatus(R.drawable.ic_pile_falut, "故障")
                else -> showStatus(R.drawable.ic_pile_offline, "离线")
            }
            // A missing reading shows "--": a null soc gives "SOC --%", while a curr of 12.5 gives
            // "12.5A".
            tvSoc?.text = "SOC ${item?.soc ?: "--"}%"
            tvCurrent?.text = "${item?.curr ?: "--"}A"
            tvVoltage?.text = "${item?.volt ?: "--"}V"
        }

        /**
         * Sets the icon and the label together so they stay matched.
         */
        private fun showStatus(icon: Int, text: String) {
            ivStatus?.setImageResource(icon)
            tvStatus?.text = text
        }
    }
}
