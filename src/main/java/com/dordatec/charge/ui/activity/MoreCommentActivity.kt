/*
 * Shows a station's comments in a pull-to-refresh list that loads them a page at a time. initData
 * reads the station id from the intent and starts loading; refresh resets the page to 1, and
 * load-more advances it. Each path sends a StationCommentsApi post. Its StationCommentsCallback
 * reads this activity's public page, rows, adapter and list views to decide whether to replace or
 * append.
 */
package com.dordatec.charge.ui.activity

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.StationCommentsApi
import com.dordatec.charge.ui.adapter.CommentAdapter

class MoreCommentActivity : AppActivity(), OnRefreshListener, OnLoadMoreListener {

    val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout_comments) }

    val rvComments: RecyclerView? by lazy {
        findViewById(
            R.id.rv_comments
        )
    }
    private val btnBack: ImageView? by lazy {
        findViewById(
            R.id.btn_comments_back
        )
    }
    var adapter: CommentAdapter? = null
    /**
     * Pages count from 1: page 1 replaces the adapter data, and any higher page appends to it.
     */
    var page = 1
    /**
     * Page size: a reply with fewer than 10 comments tells the layout there is no more data.
     */
    var rows = 10
    /**
     * Holds 0 when the intent carries no "stationId" extra.
     */
    private var stationId: Int? = 0

    override fun getLayoutId(): Int = R.layout.activity_more_comments


    override fun initView() {
        ImmersionBar.with(this).fitsSystemWindows(true)
            .statusBarColor(R.color.c_eff0f3)
            .init()
        setOnClickListener(btnBack)
        adapter = CommentAdapter(this)
        rvComments?.adapter = adapter
        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)
    }

    override fun initData() {
        stationId = intent.getIntExtra("stationId", 0)
        refreshLayout?.autoRefresh()
        queryStationComments()
    }

    override fun onClick(view: View) {
        if (view == btnBack) finish()
    }

    /**
     * Reads stationId, page and rows when called, so the page must be set before each call.
     */
    private fun queryStationComments() {
        EasyHttp.post(this).api(StationCommentsApi().apply {
            setStationId(this@MoreCommentActivity.stationId)
            setPage(this@MoreCommentActivity.page)
            setRows(this@MoreCommentActivity.rows)
        }).request(StationCommentsCallback(this@MoreCommentActivity))
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        queryStationComments()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The page is advanced before the request; the callback steps it back if the load fails.
        page++
        queryStationComments()
    }
}
