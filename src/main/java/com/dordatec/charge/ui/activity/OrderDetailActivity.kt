/*
 * Order detail screen. initData asks OrderDetailApi for the order named by the launching intent,
 * with the wait dialog turned on. The reply fills the text views and keeps the station id. Tapping
 * the comment button opens PostCommentActivity for that station, but only once the reply has
 * supplied it.
 */
package com.dordatec.charge.ui.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.OrderDetailApi
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback

/**
 *    desc   : 订单详情: one order, opened from the orders list with its "orderId"; from here the
 *             order's station can be rated.
 */
class OrderDetailActivity : AppActivity() {

    /**
     * Views are looked up on first use, which is in initView after AppActivity has set the layout.
     */
    private val btnBack: TextView? by lazy { findViewById(R.id.btn_order_detail_back) }
    private val btnPostComment: TextView? by lazy { findViewById(R.id.btn_order_detail_post_comment) }
    private val tvId: TextView? by lazy { findViewById(R.id.tv_order_detail_id) }
    private val tvStationName: TextView? by lazy { findViewById(R.id.tv_order_detail_station_name) }
    private val tvLocation: TextView? by lazy { findViewById(R.id.tv_order_detail_location) }
    private val tvPileSn: TextView? by lazy { findViewById(R.id.tv_order_detail_pile_sn) }
    private val tvUsedPower: TextView? by lazy { findViewById(R.id.tv_order_detail_used_power) }
    private val tvUsedTime: TextView? by lazy { findViewById(R.id.tv_order_detail_used_time) }
    private val tvEleM: TextView? by lazy { findViewById(R.id.tv_order_detail_ele_m) }
    private val tvSerM: TextView? by lazy { findViewById(R.id.tv_order_detail_ser_m) }
    private val tvToM: TextView? by lazy { findViewById(R.id.tv_order_detail_to_m) }

    /** The order's station, known once the detail has arrived. */
    private var stationId: Int? = null

    override fun getLayoutId(): Int = R.layout.activity_order_detail

    override fun initView() {
        // Sets a white status bar with dark icons; fitsSystemWindows keeps the content below it.
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true)
            .statusBarColor(R.color.white).init()
        setOnClickListener(btnBack, btnPostComment)
    }

    override fun initData() {
        // Makes this activity's onStart and onEnd show and hide the wait dialog around the
        // request.
        openDialog(true)
        // A launch without an "orderId" extra sends null as the id.
        EasyHttp.post(this)
            .api(OrderDetailApi().setOrderId(intent.getStringExtra("orderId")))
            .request(object : HttpCallback<OrderDetailApi.OrderDetail>(this) {
                override fun onSucceed(result: OrderDetailApi.OrderDetail?) {
                    // A reply with no body leaves the screen blank and the station unknown.
                    if (result == null) {
                        return
                    }
                    tvId?.text = result.orderId
                    tvStationName?.text = result.stationName
                    tvLocation?.text = result.location
                    tvPileSn?.text = result.pileSn
                    // Energy and time get the 度 and 分钟 units, and the money amounts below get a ¥
                    // sign.
                    tvUsedPower?.text = "${result.usedPower}度"
                    tvUsedTime?.text = "${result.usedTime}分钟"
                    tvEleM?.text = "¥${result.eleM}"
                    tvSerM?.text = "¥${result.serM}"
                    tvToM?.text = "¥${result.toM}"
                    // Set last; until then the comment button does nothing.
                    stationId = result.stationId
                }
            })
    }

    override fun onClick(view: View) {
        if (view === btnBack) {
            finish()
        } else if (view === btnPostComment) {
            // If there is no station yet, either before the reply or because it had none, nothing
            // opens.
            val id = stationId ?: return
            val intent = Intent(this, PostCommentActivity::class.java)
            intent.putExtra("stationId", id)
            startActivity(intent)
        }
    }
}
