/*
 * Shows a paged list of stations near the coordinates saved in MMKV, with pull-to-refresh and
 * load-more. initData loads the first page, onRefresh resets page to 1 and onLoadMore raises it;
 * all three go through queryStations, which sends the coordinates, page and row count. The shared
 * page counter decides whether a result replaces or extends the adapter's data, and whether a
 * failure rolls the page back. Tapping a station totals its pile counts and opens the detail
 * screen with them.
 */
package com.dordatec.charge.ui.activity

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.base.BaseAdapter
import com.dordatec.charge.http.api.StationsApi
import com.dordatec.charge.ui.adapter.StationAdapter
import com.tencent.mmkv.MMKV

import android.content.Intent

class StationsActivity : AppActivity(), BaseAdapter.OnItemClickListener, OnRefreshListener,
    OnLoadMoreListener {
    private var adapter: StationAdapter? = null
    private val rvStations by lazy { findViewById<RecyclerView?>(R.id.rv_stations) }
    private val btnBack by lazy { findViewById<ImageView?>(R.id.btn_stations_back) }
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout?>(R.id.refresh_layout_stations) }
    /**
     * Read once on first use; later changes to the stored values are not seen by this instance,
     * and absent keys give decodeDouble's default value.
     */
    private val lat by lazy { MMKV.defaultMMKV().decodeDouble("user_lat") }
    private val lng by lazy { MMKV.defaultMMKV().decodeDouble("user_lng") }
    private var page = 1
    /**
     * Page size sent with every request; a page shorter than this marks the end of the data.
     */
    private var rows = 10

    override fun getLayoutId(): Int {
        return R.layout.activity_stations
    }

    override fun initView() {
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true)
            .statusBarColor(R.color.c_fff7f7f7).init()
        adapter = StationAdapter(this)
        adapter?.setOnItemClickListener(this)
        rvStations?.adapter = adapter
        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)
        setOnClickListener(btnBack)
    }

    override fun initData() {
        queryStations()
    }

    override fun onClick(view: View) {
        when (view) {
            btnBack -> {
                finish()
            }
        }
    }

    /**
     * Sums each count field over every non-null pile entry, skipping null entries. For example,
     * piles with countDC 2 and 3 give dcCount "5". The item and its pileInfoList must be non-null,
     * as the !! asserts.
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        val item = adapter?.getItem(position)
        var countDC = 0
        var countDCV = 0
        var countAC = 0
        var countACV = 0
        item?.pileInfoList!!.forEach {
            if (it != null) {
                countAC += it.countAC
                countACV += it.countACV
                countDC += it.countDC
                countDCV += it.countDCV
            }
        }
        val intent = Intent(this, StationDetailActivity::class.java)
        intent.putExtra("stationId", item!!.stationId)
        // The totals are stored as strings, so the detail screen has to read them as string
        // extras.
        intent.putExtra("dcCount", countDC.toString())
        intent.putExtra("dcCountV", countDCV.toString())
        intent.putExtra("acCount", countAC.toString())
        intent.putExtra("acCountV", countACV.toString())
        startActivity(intent)
    }

    /**
     * Going back to page 1 makes the success handler replace the adapter data instead of
     * appending.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        queryStations()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The page number is raised before the request is made, and lowered again if it fails.
        page++
        queryStations()
    }

    private fun queryStations() {
        val req = StationsApi()
        req.setLatitude(lat)
        req.setLongitude(lng)
        req.setPage(page)
        req.setRows(rows)
        EasyHttp.post(this)
            .api(req)
            .request(object : HttpCallback<StationsApi.Result?>(this) {
                override fun onSucceed(result: StationsApi.Result?) {
                    val stations: List<StationsApi.Station?>? =
                        if (result == null) null else result.stationList
                    // Both indicators are stopped on every response, so whichever gesture started
                    // the request, its spinner ends.
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    if (stations == null || stations.isEmpty()) {
                        // An empty first page hides the list, while an empty later page keeps the
                        // rows already loaded and ends paging.
                        if (page <= 1) {
                            rvStations?.visibility = View.GONE
                        } else {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        }
                    } else {
                        rvStations?.visibility = View.VISIBLE
                        // With rows 10, a page of 7 stations is still shown but turns off further
                        // load-more. A full page of 10 leaves load-more on, so the next page may
                        // come back empty and take the branch above.
                        if (stations.size < rows)  {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        }
                        // A page above 1 is appended to the rows already shown. Page 1 replaces
                        // them, which covers both the first load and a refresh.
                        if (page > 1) {
                            adapter?.addData(stations)
                        } else {
                            adapter?.setData(stations)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    // The page counter never drops below 1, so a failed first load or refresh
                    // leaves it unchanged.
                    if (page > 1) page--
                }
            })
    }
}
