/*
 * Paged list of the user's orders. queryOrders posts OrdersApi with the phone stored in MMKV under
 * "user_phone", the current page and the page size. Pull-to-refresh resets page to 1 and its reply
 * replaces the rows, while load-more increments page and its reply appends them. A failed request
 * stops the spinners and undoes the load-more step. Tapping a row opens OrderDetailActivity with
 * its orderId.
 */
package com.dordatec.charge.ui.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.base.BaseAdapter
import com.dordatec.charge.http.api.OrdersApi
import com.dordatec.charge.ui.adapter.OrderAdapter
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.tencent.mmkv.MMKV

/**
 *    desc   : 我的订单: the user's orders a page at a time; a row opens its detail.
 */
class OrdersActivity : AppActivity(), BaseAdapter.OnItemClickListener, OnRefreshListener, OnLoadMoreListener {

    private val btnBack: TextView? by lazy { findViewById(R.id.btn_orders_back) }
    private val rvOrders: RecyclerView? by lazy { findViewById(R.id.rv_orders) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout_orders) }

    private var adapter: OrderAdapter? = null
    /**
     * The 1-based number of the page last requested.
     */
    private var page = 1
    /**
     * The page size; a reply shorter than this marks the end of the list.
     */
    private val rows = 10

    override fun getLayoutId(): Int = R.layout.activity_orders

    override fun initView() {
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true)
            .statusBarColor(R.color.white).init()
        setOnClickListener(btnBack)
        // The adapter reports row taps to onItemClick.
        adapter = OrderAdapter(this)
        adapter?.setOnItemClickListener(this)
        rvOrders?.adapter = adapter
        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)
    }

    override fun initData() {
        // Only the first load turns the wait dialog on, but the setting stays on, so refreshes and
        // load-more show the dialog too.
        openDialog(true)
        queryOrders()
    }

    override fun onClick(view: View) {
        if (view === btnBack) {
            finish()
        }
    }

    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
        // A tap at a position with no item, such as -1, opens nothing.
        val order = adapter?.getItem(position) ?: return
        val intent = Intent(this, OrderDetailActivity::class.java)
        intent.putExtra("orderId", order.orderId)
        startActivity(intent)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        queryOrders()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Incremented before the request; onFail steps it back.
        page++
        queryOrders()
    }

    private fun queryOrders() {
        EasyHttp.post(this)
            .api(OrdersApi().setUserPhone(MMKV.defaultMMKV().decodeString("user_phone")).setPage(page).setRows(rows))
            .request(object : HttpCallback<OrdersApi.Orders>(this) {
                override fun onSucceed(result: OrdersApi.Orders?) {
                    // Both are ended because the reply may answer either a refresh or a load-more.
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    val orders = result?.orderList
                    if (orders.isNullOrEmpty()) {
                        // An empty first page hides the list; an empty later page keeps the rows shown
                        // and ends paging.
                        if (page <= 1) {
                            rvOrders?.visibility = View.GONE
                        } else {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        }
                        return
                    }
                    rvOrders?.visibility = View.VISIBLE
                    // A page shorter than rows is the last one.
                    if (orders.size < rows) {
                        // For example, 7 orders against a page size of 10 are shown, and further
                        // load-more stops.
                        refreshLayout?.finishLoadMoreWithNoMoreData()
                    }
                    // Later pages append to the rows shown; page 1 replaces them, so a refresh
                    // drops the old rows.
                    if (page > 1) {
                        adapter?.addData(orders)
                    } else {
                        adapter?.setData(orders)
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    // Undoes the load-more step so the same page is requested next time. A failed
                    // page 3 sets page back to 2, and the next load-more asks for 3 again; page 1
                    // stays 1.
                    if (page > 1) page--
                }
            })
    }
}
