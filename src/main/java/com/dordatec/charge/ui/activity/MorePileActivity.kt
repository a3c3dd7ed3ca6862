/*
 * Shows the charging guns of one station, split into DC and AC tabs. initData reads the station id
 * and starting tab from the intent, styles the tabs and starts a load; queryStationGuns sends one
 * request and, on success, stores every pile in piles. Tab presses never send a request: each tab
 * press and each successful load filters the cached piles through getGunsByType, which also
 * switches between the list and the empty view. The field type holds the selected tab, so a reload
 * shows the same tab.
 */
package com.dordatec.charge.ui.activity

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.base.BaseAdapter
import com.dordatec.charge.http.api.StationGunsApi
import com.dordatec.charge.ui.adapter.PileGunAdapter

class MorePileActivity : AppActivity(), BaseAdapter.OnItemClickListener, OnRefreshListener {

    private val btnBack: ImageView? by lazy { findViewById(R.id.btn_more_pile_back) }
    private val rvPiles: RecyclerView? by lazy { findViewById(R.id.rv_more_pile_dcac) }
    private val dividerAC: View? by lazy { findViewById(R.id.divider_more_pile_ac) }
    private val dividerDC: View? by lazy { findViewById(R.id.divider_more_pile_dc) }
    private val btnAC: LinearLayout? by lazy { findViewById(R.id.btn_more_pile_ac) }
    private val btnDC: LinearLayout? by lazy { findViewById(R.id.btn_more_pile_dc) }
    private val tvAC: TextView? by lazy { findViewById(R.id.tv_more_pile_ac) }
    private val tvDC: TextView? by lazy { findViewById(R.id.tv_more_pile_dc) }
    val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout_piles) }
    private val llEmpty: LinearLayout? by lazy { findViewById(R.id.ll_more_pile_empty) }

    /**
     * Filled from the intent in initData; a missing extra gives 0.
     */
    private var stationId: Int? = 0
    /**
     * Only "dc" selects the DC tab; "ac", any other value or null is treated as AC.
     */
    var type: String? = "dc"
    /**
     * Holds the piles of the last non-empty response, so tab switches can filter them without a
     * new request.
     */
    var piles: List<StationGunsApi.StationGun.Pile?> = mutableListOf()
    var pilesAdapter: PileGunAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_more_pile
    }

    override fun initView() {
        ImmersionBar.with(this).statusBarColor(R.color.c_eff0f3).fitsSystemWindows(true).init()
        pilesAdapter = PileGunAdapter(this).apply {
            setOnItemClickListener(this@MorePileActivity)
        }
        rvPiles?.adapter = pilesAdapter
        setOnClickListener(btnBack, btnAC, btnDC)
        refreshLayout?.setOnRefreshListener(this)
    }

    override fun initData() {
        stationId = intent.getIntExtra("stationId", 0)
        // getStringExtra returns null when the extra is absent, which falls to the AC branch
        // below.
        type = intent.getStringExtra("type")
        if (type == "dc") {
            dividerDC?.visibility = View.VISIBLE
            dividerAC?.visibility = View.GONE
            tvDC?.setTextColor(getColor(R.color.c_ff2d5cc2))
            tvDC?.setTypeface(tvDC?.typeface, Typeface.BOLD)
            tvAC?.setTextColor(getColor(R.color.c_999))
            tvAC?.setTypeface(tvAC?.typeface, Typeface.NORMAL)
        } else {
            dividerDC?.visibility = View.GONE
            dividerAC?.visibility = View.VISIBLE
            tvDC?.setTextColor(getColor(R.color.c_999))
            tvDC?.setTypeface(tvDC?.typeface, Typeface.NORMAL)
            tvAC?.setTextColor(getColor(R.color.c_ff2d5cc2))
            tvAC?.setTypeface(tvAC?.typeface, Typeface.BOLD)
        }
        // Shows the refresh header; both callbacks of queryStationGuns finish it.
        refreshLayout?.autoRefresh()
        queryStationGuns()
    }

    override fun onClick(view: View) {
        when (view) {
            btnDC -> {
                type = "dc"
                dividerDC?.visibility = View.VISIBLE
                dividerAC?.visibility = View.GONE
                tvDC?.setTextColor(getColor(R.color.c_ff2d5cc2))
                tvDC?.setTypeface(tvDC?.typeface, Typeface.BOLD)
                tvAC?.setTextColor(getColor(R.color.c_999))
                tvAC?.setTypeface(tvAC?.typeface, Typeface.NORMAL)
                // Tab filters pass uppercase codes, matched exactly against pileType, unlike the
                // lowercase values kept in type.
                pilesAdapter?.data = getGunsByType("DC")
            }

            btnAC -> {
                type = "ac"
                dividerDC?.visibility = View.GONE
                dividerAC?.visibility = View.VISIBLE
                tvDC?.setTextColor(getColor(R.color.c_999))
                tvDC?.setTypeface(tvDC?.typeface, Typeface.NORMAL)
                tvAC?.setTextColor(getColor(R.color.c_ff2d5cc2))
                tvAC?.setTypeface(tvAC?.typeface, Typeface.BOLD)
                pilesAdapter?.data = getGunsByType("AC")
            }

            btnBack -> {
                finish()
            }
        }
    }

    private fun queryStationGuns() {
        // Asks for page 1 with 200 rows in a single request; no later page is requested.
        EasyHttp.post(this).api(
            StationGunsApi().apply {
                setStationId(this@MorePileActivity.stationId)
                setPage(1)
                setRows(200)
            }
        ).request(object : HttpCallback<StationGunsApi.StationGun>(this) {
            override fun onSucceed(result: StationGunsApi.StationGun?) {
                refreshLayout?.finishRefresh()
                // A null result, a nonzero SuccStat or an empty or null statusList all end here,
                // leaving the previous piles and adapter data unchanged.
                if (result == null || result.SuccStat != 0 || (result.statusList?.size ?: 0) <= 0) {
                    toast("充电枪数据为空")
                    return
                }
                // The check above ensures statusList is non-null and non-empty here.
                piles = result.statusList!!
                // A reload shows the guns of the tab selected last.
                if (type == "dc") {
                    pilesAdapter?.data = getGunsByType("DC")
                } else {
                    pilesAdapter?.data = getGunsByType("AC")
                }
            }

            // Stops the refresh header after the default failure handling; piles keeps its earlier
            // contents.
            override fun onFail(e: Exception?) {
                super.onFail(e)
                refreshLayout?.finishRefresh()
            }
        })
    }

    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        queryStationGuns()
    }

    /**
     * Collects the guns of every pile whose pileType equals type exactly, skipping null piles and
     * piles with no gunStatusList. For example, piles DC (2 guns), AC (1 gun) and DC (null list)
     * with "DC" give the 2 guns in pile order. It also shows the empty view when nothing matches
     * and the list otherwise, so callers need not set visibility themselves.
     */
    fun getGunsByType(type: String): List<StationGunsApi.StationGun.Pile.Gun?> {
        val gunsByType = mutableListOf<StationGunsApi.StationGun.Pile.Gun?>()
        for (pile in piles) {
            if (pile?.pileType == type) {
                pile.gunStatusList?.let { gunsByType.addAll(it) }
            }
        }

        if (gunsByType.isEmpty()) {
            llEmpty?.visibility = View.VISIBLE
            rvPiles?.visibility = View.GONE
        } else {
            llEmpty?.visibility = View.GONE
            rvPiles?.visibility = View.VISIBLE
        }
        return gunsByType
    }
}
