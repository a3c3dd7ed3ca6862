/*
 * Lists a station's charging piles: each row gets a label from its type and its list position,
 * plus a nested gun list. The nested list is fed by a fresh PileGunAdapter built on every bind.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationGunsApi

class StationPileAdapter(context: Context) : AppAdapter<StationGunsApi.StationGun.Pile>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_pile_dcac) {

        private val tvName by lazy { findViewById<TextView>(R.id.tv_pile_name) }
        private val rvGuns by lazy { findViewById<RecyclerView>(R.id.rv_pile_guns) }
        private val divider by lazy { findViewById<View>(R.id.divider_pile_guns) }
        private var gunAdapter: PileGunAdapter? = null

        override fun onBindView(position: Int) {
            // The label number is 1-based, so position 0 shows pile number 1.
            val n = position + 1
            val item = getItem(position)
            // Only "DC" gets the fast-charge label. Any other type, or a null item, gets the
            // slow-charge label.
            if (item?.pileType == "DC") {
                tvName?.text = "快充${n}号桩"
            } else {
                tvName?.text = "慢充${n}号桩"
            }
            // A new adapter on every bind means a recycled holder never keeps the previous pile's
            // guns.
            gunAdapter = PileGunAdapter(context)
            gunAdapter?.addData(getItem(position)?.gunStatusList)
            rvGuns?.adapter = gunAdapter
            // INVISIBLE keeps the divider's space on the last row, unlike the GONE used in the
            // comment list.
            if (position == count - 1) {
                divider?.visibility = View.INVISIBLE
            } else {
                divider?.visibility = View.VISIBLE
            }
        }
    }

}
