/*
 * Shows the user's collected stations as a paged list that can be pulled to refresh and scrolled
 * to load more. initData reads the phone number stored in MMKV under "user_phone" once, and every
 * query sends it. If that value is missing or empty, no request is made. The page and rows fields
 * hold the paging state shared by onRefresh, onLoadMore and queryCollectedStations: refresh resets
 * page to 1, load-more raises it, and the callback uses page to decide whether to replace or
 * append the adapter's data. Tapping a row opens StationDetailActivity with that station's id and
 * counts as extras.
 */
package com.dordatec.charge.ui.activity

import android.content.Intent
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
import com.dordatec.charge.http.api.StationsCollectedApi
import com.dordatec.charge.ui.adapter.StationCollectedAdapter
import com.tencent.mmkv.MMKV

class StationsCollectedActivity : AppActivity(), BaseAdapter.OnItemClickListener, OnRefreshListener, OnLoadMoreListener {

    private val btnBack: ImageView? by lazy { findViewById<ImageView?>(R.id.btn_stations_collected_back) }
    private val rvCollection: RecyclerView? by lazy { findViewById<RecyclerView?>(R.id.rv_station_collected) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout_stations_collected) }

    private var adapter: StationCollectedAdapter? = null

    /**
     * Page number starting at 1. Refresh sets it to 1, load-more adds one, and a failed later-page
     * request takes that one back.
     */
    var page = 1
    /**
     * Page size sent with each request, and also the threshold the callback uses to detect the
     * last page.
     */
    var rows = 10

    /**
     * Stays empty until initData finds a stored phone. Refresh and load-more send whatever value
     * it holds.
     */
    private var userPhone = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_stations_collected
    }

    override fun initView() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).init()
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true)
            .statusBarColor(R.color.white).init()

        setOnClickListener(btnBack)

        // The adapter starts empty, and the request callback fills it through setData or addData.
        adapter = StationCollectedAdapter(this)
        adapter!!.setOnItemClickListener(this)
        rvCollection?.setAdapter(adapter)

        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)
    }

    override fun onClick(view: View) {
        if (view === btnBack) {
            finish()
        }
    }

    override fun initData() {
        val userPhoneMMKV = MMKV.defaultMMKV().decodeString("user_phone")
        // With no stored phone, or an empty one, nothing is requested and the list keeps its
        // layout default.
        if (userPhoneMMKV != null) {
            if (userPhoneMMKV.isNotEmpty()) {
                userPhone = userPhoneMMKV
                refreshLayout?.autoRefresh()
                openDialog(true)
                queryCollectedStations(userPhone)
            }
        }

    }

    private fun queryCollectedStations(userPhone: String) {
        EasyHttp.post(this)
            .api(StationsCollectedApi().also {
                it.setUserPhone(userPhone)
                it.setPage(page)
                it.setRows(rows)
            })
            .request(object : HttpCallback<StationsCollectedApi.Result>(this) {
                override fun onSucceed(result: StationsCollectedApi.Result?) {
                    val data = result?.stationList
                    // Both finish calls run before the data checks, so the refresh and load-more
                    // indicators stop whatever the page holds.
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    if (data != null && data.isNotEmpty()) {
                        rvCollection?.setVisibility(View.VISIBLE)
                        // A page shorter than rows is taken as the last page, so load-more is
                        // closed; after a full final page, the next request comes back empty.
                        if (data.size < rows) {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        }
                        // Page 1 replaces the list, as on the first load or after a refresh. Later
                        // pages are appended to the rows already shown.
                        if (page > 1) {
                            adapter?.addData(data)
                        } else {
                            adapter?.setData(data)
                        }
                    } else {
                        // An empty or null result on page 1 hides the list; on a later page the
                        // list stays as it is and paging ends.
                        if (page <= 1) {
                            rvCollection?.setVisibility(View.GONE)
                        } else {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    // Undoes the increment from onLoadMore, so the next load-more asks for the
                    // same page again. A failed page 1 leaves page unchanged.
                    if (page > 1) page--
                }
            })
    }

    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
        // The counts are sent as strings; a null count reaches the extras as the text "null"
        // through toString.
        val item = adapter?.getItem(position)
        val dcCount = item?.countDC
        val dcCountFree = item?.countV
        val acCount = item?.countAC
        val acCountFree = item?.countV
        val intent = Intent(this, StationDetailActivity::class.java)
        intent.putExtra("stationId", item?.stationId?.toInt())
        intent.putExtra("dcCount", dcCount.toString())
        intent.putExtra("dcCountV", dcCountFree.toString())
        intent.putExtra("acCount", acCount.toString())
        intent.putExtra("acCountV", acCountFree.toString())
        startActivity(intent)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Starts again from the first page, so the result replaces the list rather than being
        // appended to it.
        page = 1
        queryCollectedStations(userPhone)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Page is advanced before the query is sent, and onFail steps it back if the request
        // fails.
        page += 1
        queryCollectedStations(userPhone)
    }

}
