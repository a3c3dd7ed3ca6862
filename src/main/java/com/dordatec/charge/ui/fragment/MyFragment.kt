/*
 * Shows the account page. It reads the stored phone number from MMKV and, when one exists, treats
 * the user as logged in and sends four independent POST requests whose callbacks fill in the name,
 * the usage totals, the balance and the current charging order. queryData is the single entry
 * point; it is called from initData, from pull-to-refresh and from onResume when a just-login flag
 * is set. onClick dispatches the clicks, and wallet, orders, saved stations and the avatar send a
 * logged-out user to the security code login screen.
 */
package com.dordatec.charge.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.dordatec.charge.R
import com.dordatec.charge.app.AppFragment
import com.dordatec.charge.http.api.ChargingOrderIdApi
import com.dordatec.charge.http.api.UserConsumptionInfoApi
import com.dordatec.charge.http.api.UserInfoApi
import com.dordatec.charge.http.api.UserSummaryInfoApi
import com.dordatec.charge.ui.activity.AboutUsActivity
import com.dordatec.charge.ui.activity.ChargingActivity
import com.dordatec.charge.ui.activity.FeedbackActivity
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.MessageActivity
import com.dordatec.charge.ui.activity.OrdersActivity
import com.dordatec.charge.ui.activity.SecurityCodeLoginActivity
import com.dordatec.charge.ui.activity.SetupActivity
import com.dordatec.charge.ui.activity.StationsCollectedActivity
import com.dordatec.charge.ui.activity.WalletActivity
import com.tencent.mmkv.MMKV
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 *    desc   : 我的Fragment
 */
class MyFragment : AppFragment<MainActivity>(),
    OnRefreshListener{

    companion object {

        fun newInstance(): MyFragment {
            return MyFragment()
        }
    }

    /**
     * queryData sets this to true when it finds a non-empty stored phone. The click handlers read
     * it to choose between the target page and the login screen.
     */
    private var isLogin : Boolean = false
    override fun getLayoutId(): Int {
        return R.layout.fragment_my
    }

    private val btnMessage: ImageView? by lazy { findViewById(R.id.btn_my_message) }
    private val btnWallet: LinearLayout? by lazy { findViewById(R.id.btn_my_wallet) }
    private val btnOrder: LinearLayout? by lazy { findViewById(R.id.btn_my_order) }
    private val btnStation: LinearLayout? by lazy { findViewById(R.id.btn_station_collection) }
    private val btnAboutUs: RelativeLayout? by lazy { findViewById(R.id.btn_my_about_us) }
    private val btnFeedback: LinearLayout? by lazy { findViewById(R.id.btn_my_feedback) }
    private val btnSetup: LinearLayout? by lazy { findViewById(R.id.btn_my_setup) }

    /**
     * These views are written by the request callbacks. Each lookup runs once on first access, and
     * lazy caches the result, null included, for later uses.
     */
    internal val tvChargeCount: TextView? by lazy { findViewById(R.id.tv_my_charge_count) }
    internal val tvChargingOrder: TextView? by lazy { findViewById(R.id.tv_my_charging_order) }
    internal val tvName: TextView? by lazy { findViewById(R.id.tv_my_name) }
    internal val tvToMSum: TextView? by lazy { findViewById(R.id.tv_my_to_m_sum) }
    internal val tvUsedPowerSum: TextView? by lazy { findViewById(R.id.tv_my_used_power_sum) }
    internal val tvUsedTimeSum: TextView? by lazy { findViewById(R.id.tv_my_used_time_sum) }

    internal val tvBalance: TextView? by lazy { findViewById(R.id.tv_my_balance) }

    private val btnAvatar: RelativeLayout? by lazy { findViewById(R.id.rl_my_avatar) }

    internal val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout_my) }

    /**
     * Holds "-1" until queryChargingOrderId receives a non-empty id. A later empty response hides
     * the entry view but leaves the last id here.
     */
    internal var orderId: String = "-1"

    override fun initView() {

        // A pull gesture calls onRefresh, which runs the same queryData path as the first load.
        refreshLayout?.setOnRefreshListener(this)

        setOnClickListener(btnMessage,btnWallet,btnOrder,btnStation,btnAboutUs,btnFeedback,btnSetup,btnAvatar,tvChargingOrder)
    }

    override fun initData() {

        queryData()
    }

    override fun onResume() {
        // Runs on every resume, so the status bar colour is set again each time this page comes
        // back to the front.
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.c_ff2d5cc2).init()
        val mmkv = MMKV.defaultMMKV()
        // Another screen sets this flag after a login. Reading it and then clearing it reloads the
        // data exactly once on the next resume. A missing key reads as false.
        if (mmkv.decodeBool("is_just_login")) {
            queryData()
            mmkv.encode("is_just_login",false)
        }
        super.onResume()

    }

    override fun onClick(view: View) {
        // The when compares the clicked view against each nullable field in order. A field whose
        // view was not found is null and never matches.
        when (view) {
            btnMessage -> {
                startActivity(MessageActivity::class.java)
            }
            btnWallet -> {
                // Wallet, orders and saved stations are gated on isLogin, and a logged-out user
                // opens the login screen instead.
                startActivity(if (isLogin) WalletActivity::class.java else SecurityCodeLoginActivity::class.java)
            }
            btnOrder -> {
                startActivity(if (isLogin) OrdersActivity::class.java else SecurityCodeLoginActivity::class.java)
            }
            btnStation -> {
                startActivity(if (isLogin) StationsCollectedActivity::class.java else SecurityCodeLoginActivity::class.java)
            }
            btnAboutUs -> {
                startActivity(AboutUsActivity::class.java)
            }
            btnFeedback -> {
                startActivity(FeedbackActivity::class.java)
            }
            btnSetup -> {
                startActivity(SetupActivity::class.java)
            }
            btnAvatar -> {
                // When the user is already logged in, an avatar tap does nothing.
                if (!isLogin) {
                    startActivity(SecurityCodeLoginActivity::class.java)
                }
            }
            tvChargingOrder -> {
                val intent = Intent(activity,ChargingActivity::class.java)
                // The entry is only made visible after a non-empty id was stored, so
                // ChargingActivity receives that id rather than the "-1" default.
                intent.putExtra("orderId",orderId)
                startActivity(intent)
            }
        }

    }

    /**
     * This is the only request that stops the refresh indicator, on success and on failure. The
     * indicator therefore ends when this one returns, whatever the state of the other three.
     */
    private fun queryUserInfo(userPhone : String) {

        EasyHttp.post(this)
            .api(UserInfoApi().apply {
                setUserPhone(userPhone)
            })
            .request(object : HttpCallback<UserInfoApi.UserInfo>(this) {
                override fun onSucceed(result: UserInfoApi.UserInfo?) {
                    // The phone number is shown as the display name. It is null if either result
                    // or its user is missing.
                    tvName?.text = result?.user?.userPhone
                    refreshLayout?.finishRefresh()
                }

                override fun onFail(e: Exception?) {
                    refreshLayout?.finishRefresh()
                    // Stops the indicator first, then leaves the rest of the failure handling to
                    // the base callback.
                    super.onFail(e)
                }
            })

    }

    private fun queryUserSummaryInfo(userPhone: String) {

        EasyHttp.post(this)
            .api(UserSummaryInfoApi().apply {
                setUserPhone(userPhone)
            })
            .request(object : HttpCallback<UserSummaryInfoApi.SummaryInfo>(this) {
                override fun onSucceed(result: UserSummaryInfoApi.SummaryInfo?) {
                    // "0.##" drops trailing zeros and keeps at most two decimals, rounding half
                    // up. For example, 7.0 shows as "7", 2.5 as "2.5" and 1.456 as "1.46".
                    val decimalFormat = DecimalFormat("0.##")
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP)

                    tvChargeCount?.text = result?.count.toString()
                    tvToMSum?.text = decimalFormat.format(result?.toMSum)
                    tvUsedPowerSum?.text = decimalFormat.format(result?.usedPowerSum)
                    tvUsedTimeSum?.text = decimalFormat.format(result?.usedTimeSum)

                }
            })

    }

    private fun queryUserConsumptionInfo(userPhone: String) {

        EasyHttp.post(this)
            .api(UserConsumptionInfoApi().apply {
                setUserPhone(userPhone)
            })
            .request(object : HttpCallback<UserConsumptionInfoApi.ConsumptionInfo>(this) {
                override fun onSucceed(result: UserConsumptionInfoApi.ConsumptionInfo?) {
                    // An empty or missing balance leaves the view as it was, so a previously shown
                    // balance stays on screen.
                    if (result != null && result.balance.isNotEmpty()) {
                        tvBalance?.visibility = View.VISIBLE
                        tvBalance?.text = result.balance
                    }
                }
            })

    }

    private fun queryChargingOrderId(userPhone: String) {

        EasyHttp.post(this)
            .api(ChargingOrderIdApi().apply {
                setUserPhone(userPhone)
            })
            .request(object : HttpCallback<ChargingOrderIdApi.Result>(this) {
                override fun onSucceed(result: ChargingOrderIdApi.Result?) {
                    val id = result?.orderId
                    // The charging order entry appears only while the server reports a non-empty
                    // id; otherwise it is removed from the layout.
                    if (id != null && id.isNotEmpty()) {
                        orderId = id
                        tvChargingOrder?.visibility = View.VISIBLE
                    } else {
                        tvChargingOrder?.visibility = View.GONE
                    }
                }
            })

    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        queryData()
    }

    private fun queryData() {
        // A stored non-empty phone number is the only login check used on this page.
        val userPhone = MMKV.defaultMMKV().decodeString("user_phone")

        if (userPhone != null && userPhone.isNotEmpty()) {
            isLogin = true
            // Starts the indicator for loads that do not come from a pull, such as initData or
            // resume. It is skipped when a refresh is already in progress.
            if (refreshLayout != null && refreshLayout?.isRefreshing == false) {
                refreshLayout?.autoRefresh()
            }
            // The four requests go out together and their callbacks may arrive in any order. Each
            // one updates only its own views.
            queryUserInfo(userPhone)
            queryUserSummaryInfo(userPhone)
            queryUserConsumptionInfo(userPhone)
            queryChargingOrderId(userPhone)
        } else {
            // With no phone stored, no request is sent. The indicator is stopped and the fields
            // keep their current contents.
            refreshLayout?.finishRefresh()
        }
    }

}
