/*
 * Shows a station's per-period charging prices in a RecyclerView. The ChargingTime list comes from
 * the "chargeTime" parcelable extra, and initData hands it to the PeriodPriceAdapter that initView
 * created and attached. The only other input is the back button, which closes the screen.
 */
package com.dordatec.charge.ui.activity

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.gyf.immersionbar.ImmersionBar
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.StationDetailApi
import com.dordatec.charge.ui.adapter.PeriodPriceAdapter

class PeriodPriceActivity : AppActivity() {

    private val btnBack by lazy { findViewById<ImageView>(R.id.btn_period_price_back) }
    private val rvPeriods by lazy { findViewById<RecyclerView>(R.id.rv_period_price) }

    private var adapter: PeriodPriceAdapter? = null
    private var prices: ArrayList<StationDetailApi.ChargingTime>? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_period_price
    }

    override fun initView() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.c_eff0f3)
            .fitsSystemWindows(true)
            .init()

        setOnClickListener(btnBack)
        adapter = PeriodPriceAdapter(this)
        rvPeriods?.adapter = adapter
    }

    override fun initData() {
        // When the extra is missing, data is null and the adapter receives null in place of a
        // list.
        val data = intent.getParcelableArrayListExtra<StationDetailApi.ChargingTime>("chargeTime")
        prices = data
        // The safe call skips this step when the adapter has not been created, so initView must
        // run before initData for the list to appear.
        adapter?.setData(data?.toMutableList())
    }

    override fun onClick(view: View) {
        if (view == btnBack){
            finish()
        }
    }

    private fun analogData(): List<String> {
        val data = mutableListOf<String>()
        adapter?.apply {
            for (i in this.count until this.count + 5) {
                data.add("我是第${i}条目")
            }
        }
        return data
    }

}
