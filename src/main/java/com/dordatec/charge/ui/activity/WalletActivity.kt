/*
 * Shows the signed-in user's wallet, with a balance and a paged consumption history, and runs a
 * recharge flow. A phone number stored in MMKV under "user_phone" gates both loading and
 * recharging. initData copies it into userPhone, and every later page request reuses that copy.
 * Pull-to-refresh resets page to 1 and load-more advances it, while one shared success callback
 * either replaces or appends adapter items depending on page. The recharge button opens a bottom
 * popup whose buttons call recharge with a pay-type string, and an Alipay order string from the
 * server is paid on a worker thread whose outcome returns to the handler as a message with what 1.
 */
package com.dordatec.charge.ui.activity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.RechargeApi
import com.dordatec.charge.http.api.UserConsumptionInfoApi
import com.dordatec.charge.other.PayResult
import com.dordatec.charge.ui.adapter.WalletAdapter
import com.tencent.mmkv.MMKV

/**
 * 钱包
 */
class WalletActivity : AppActivity(), OnRefreshListener, OnLoadMoreListener {

    private val rvWallet: RecyclerView? by lazy { findViewById(R.id.rv_wallet) }
    private val tvBalance: TextView? by lazy { findViewById(R.id.tv_wallet_balance) }
    private val etRecharge: EditText? by lazy { findViewById(R.id.et_wallet_recharge) }
    private val btnBack: ImageView? by lazy { findViewById(R.id.btn_wallet_back) }
    private val btnRecharge: TextView? by lazy { findViewById(R.id.btn_wallet_recharge) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout_wallet) }
    /**
     * page is 1-based; rows is both the page size sent to the server and the threshold used to
     * detect the last page.
     */
    private var page: Int = 1
    private var rows: Int = 10
    /**
     * Filled from MMKV by initData and reused by onRefresh and onLoadMore.
     */
    private var userPhone: String? = ""
    private var adapter: WalletAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_wallet
    }

    /**
     * This activity is registered as both the refresh and the load-more listener, so the
     * SmartRefreshLayout callbacks below drive all paging.
     */
    override fun initView() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.c_ff2d5cc2).init()
        setOnClickListener(btnBack, btnRecharge)
        adapter = WalletAdapter(this)
        rvWallet?.adapter = adapter
        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)
    }

    override fun onClick(view: View) {
        if (view === btnBack) {
            finish()
        } else if (view === btnRecharge) {
            // Only emptiness is checked; the raw text is later sent unchanged as the amount in
            // recharge.
            if (etRecharge?.text.toString().isEmpty()) {
                toast("充值金额有误")
            } else if (MMKV.defaultMMKV().decodeString("user_phone") != null && MMKV.defaultMMKV().decodeString("user_phone")!!.isNotEmpty() ) {
                XPopup.Builder(this)
                    .dismissOnTouchOutside(true)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .asCustom(RechargePopup(this))
                    .show()
            } else {
                toast("登录已过期，请退出重新登录")
            }
        }
    }

    override fun initData() {
        if (MMKV.defaultMMKV().decodeString("user_phone") != null && MMKV.defaultMMKV().decodeString("user_phone")!!.isNotEmpty() ) {
            userPhone = MMKV.defaultMMKV().decodeString("user_phone")
            refreshLayout?.autoRefresh()
            openDialog(true)
            queryUserConsumptionInfo(userPhone)
        } else {
            toast("登录状态异常，请退出登录重试")
        }
    }

    /**
     * Sends the current page and rows; the callback reads page at response time to choose between
     * replacing and appending.
     */
    private fun queryUserConsumptionInfo(userPhone: String?) {
        val api = UserConsumptionInfoApi()
        api.setUserPhone(userPhone)
        api.setPage(page)
        api.setRows(rows)
        EasyHttp.post(this)
            .api(api)
            .request(object : HttpCallback<UserConsumptionInfoApi.ConsumptionInfo>(this) {
                override fun onSucceed(data: UserConsumptionInfoApi.ConsumptionInfo?) {
                    // Both finish calls are made whichever gesture started the request, so
                    // whichever indicator is active stops.
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    // A response with an empty balance is otherwise ignored.
                    if (data != null && data.balance.isNotEmpty()) {
                        val consumeList = data.consumeList
                        if (consumeList != null && consumeList.isNotEmpty()) {
                            rvWallet?.visibility = View.VISIBLE
                            // Example: with rows 10, a page of 7 items means there is no further
                            // page and load-more is disabled; a full page of 10 leaves it enabled.
                            if (consumeList.size < rows) {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                            // Page 1, which comes from a refresh, replaces the adapter contents;
                            // later pages append to them.
                            if (page > 1) {
                                adapter?.addData(consumeList)
                            } else {
                                adapter?.setData(consumeList)
                            }
                        } else {
                            // An empty later page leaves the already loaded items visible and
                            // ends paging; the list is only hidden when the first page is empty.
                            if (page <= 1) {
                                rvWallet?.visibility = View.GONE
                            } else {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                        // The balance string is shown exactly as received, with no formatting.
                        tvBalance?.visibility = View.VISIBLE
                        tvBalance?.text = data.balance
                    }
                }

                override fun onFail(e: Exception?) {
                    rvWallet?.visibility = View.GONE
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    // A failed load-more is asked for again next time.
                    if (page > 1) page--
                }
            })
    }

    /**
     * The type strings "AliPAY" and "WXPAY" come from the popup buttons; the phone is read from
     * MMKV rather than taken from userPhone.
     */
    private fun recharge(type: String) {
        val amount = etRecharge?.text.toString()
        val userPhone = MMKV.defaultMMKV().decodeString("user_phone")
        val api = RechargeApi()
        api.setUserPhone(userPhone)
        api.setMoney(amount)
        api.setPayType(type)
        EasyHttp.post(this)
            .api(api)
            .request(object : HttpCallback<RechargeApi.Result>(this) {
                override fun onSucceed(data: RechargeApi.Result?) {
                    // data.data holds the order string; when it is null or empty, nothing happens
                    // and no toast is shown.
                    if (data != null && data.data != null && data.data.isNotEmpty()) {
                        // Only the Alipay type goes on to payment, the WXPAY type only shows a
                        // not-yet-available toast, and any other string is ignored.
                        when (type) {
                            "AliPAY" -> {
                                pay(data.data)
                            }
                            "WXPAY" -> {
                                toast("暂未开通")
                            }
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    toast("支付失败")
                }
            })
    }

    /**
     * Built during construction on the activity's thread, so handleMessage runs on that looper,
     * where toasts can be shown.
     */
    private val handler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // what 1 is the only message kind, posted by pay.
            if (msg.what == 1) {
                @Suppress("UNCHECKED_CAST") val result =
                    PayResult(msg.obj as MutableMap<String, String>)
                // Only resultStatus "9000" shows the success toast; every other status shows the
                // failure toast.
                if (result.resultStatus == "9000") {
                    toast("充值成功")
                } else {
                    toast("充值失败")
                }
            }
        }
    }

    /**
     * payV2 blocks until the payment flow ends, so it runs on a new thread and hands its result
     * map back through handler.
     */
    private fun pay(data: String?) {
        val runnable = Runnable {
            val alipay = PayTask(this)
            val result: Map<String, String> = alipay.payV2(data, true)
            toast(result)
            toast(data)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            handler.sendMessage(msg)
        }

        val payThread = Thread(runnable)
        payThread.start()
    }

    /**
     * Resetting to the first page makes the response replace the list instead of appending to it.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        queryUserConsumptionInfo(userPhone)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // page is incremented before the request and rolled back if it fails.
        page++
        queryUserConsumptionInfo(userPhone)
    }

    /**
     * Declared inner so its button handlers can call the enclosing activity's recharge.
     */
    inner class RechargePopup(context: Context) : BottomPopupView(context) {

        override fun getImplLayoutId(): Int {
            return R.layout.popup_recharge
        }

        override fun onCreate() {
            super.onCreate()
            val btnAlipay = findViewById<LinearLayout>(R.id.btn_alipay)
            btnAlipay.setOnClickListener {
                recharge("AliPAY")
                // The popup is dismissed right after the request starts; the request's callback is
                // bound to the activity, not to the popup.
                this.dismiss()
            }

            val btnWxpay = findViewById<LinearLayout>(R.id.btn_wxpay)
            btnWxpay.setOnClickListener {
                recharge("WXPAY")
                this.dismiss()
            }
        }
    }
}
