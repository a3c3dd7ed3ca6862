/*
 * Lists a station's piles, titling each row fast or slow charge by pileType and numbering it from
 * one, and fills a nested list with that pile's gunStatusList through a PileGunAdapter.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationGunsApi

/**
 *    desc   : 更多-电桩详情
 */
class MorePileAdapter(context: Context) : AppAdapter<StationGunsApi.StationGun.Pile>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_more_pile_dcac) {
        private val tvName: TextView? by lazy { findViewById(R.id.tv_pile_name) }
        private val rvGuns: RecyclerView? by lazy { findViewById(R.id.rv_pile_guns) }
        private var gunAdapter: PileGunAdapter? = null
        override fun onBindView(position: Int) {
            /**
             * 桩类型 DC直流快充，其余慢充
             */
            if (getItem(position)?.pileType == "DC") {
                // Position 0 gives 快充桩1; the number is the row's place in the list, not a pile
                // identifier.
                tvName?.text = "快充桩${position + 1}"
            } else {
                tvName?.text = "慢充桩${position + 1}"
            }
            // A fresh adapter per bind keeps a recycled row from showing the guns of the pile it
            // held before.
            gunAdapter = PileGunAdapter(context)
            gunAdapter?.addData(getItem(position)?.gunStatusList)
            rvGuns?.adapter = gunAdapter
        }
    }
}
