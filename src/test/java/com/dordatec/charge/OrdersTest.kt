/*
 * Checks the order list and detail screens against orders seeded once for the whole class,
 * thirteen in all. orders() logs in, opens OrdersActivity and waits for the first page before
 * returning the screen and its adapter. One test reads the rows and follows a row into
 * OrderDetailActivity and on to commenting. The other pages through the list and refreshes it.
 */
package com.dordatec.charge

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.ui.activity.OrderDetailActivity
import com.dordatec.charge.ui.activity.OrdersActivity
import com.dordatec.charge.ui.activity.PostCommentActivity
import com.dordatec.charge.ui.adapter.OrderAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric

class OrdersTest : ChargeAppTest() {
    companion object {
        /** 11 ended orders and one charging, besides the ended one of the data file. */
        @JvmStatic
        @BeforeClass
        fun seed() {
            seedOrders(11)
            // Starting a charge on the server leaves the user one order still charging, which the
            // list shows first.
            server("/query_start_charge.ChDee", "userPhone" to USER, "connectorId" to "15041030000101")
        }
    }

    private fun orders(): Pair<OrdersActivity, OrderAdapter> {
        logIn()
        val orders = Robolectric.buildActivity(OrdersActivity::class.java).setup().get()
        val adapter = orders.findViewById<RecyclerView>(R.id.rv_orders).adapter as OrderAdapter
        // Returns only once the first page of orders has reached the adapter.
        waitUntil { adapter.itemCount > 0 }
        return orders to adapter
    }

    @Test
    fun ordersShowPaidAmountsAndOpenTheDetailWhichOpensCommenting() {
        val (orders, _) = orders()
        val list = orders.findViewById<RecyclerView>(R.id.rv_orders)
        val row = { i: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView }
        val text = { i: Int, id: Int -> row(i).findViewById<TextView>(id) }
        assertEquals("正在充电中", text(0, R.id.tv_status).text)
        // The charging row hides the paid amount, while ended rows show it, here ¥0.00.
        assertEquals(View.GONE, text(0, R.id.tv_to_m).visibility)
        assertEquals("已支付", text(1, R.id.tv_status).text)
        assertEquals(View.VISIBLE, text(1, R.id.tv_to_m).visibility)
        assertEquals("¥0.00", text(1, R.id.tv_to_m).text)

        row(1).performClick()
        // The row click only starts an intent, so the test builds the detail activity from it. The
        // detail must show the same order id it was given.
        val open = next()!!
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, open).setup().get()
        val name = detail.findViewById<TextView>(R.id.tv_order_detail_station_name)
        waitUntil { name.text.isNotEmpty() }
        assertEquals("工业园区快充站", name.text)
        assertEquals(open.getStringExtra("orderId"), detail.findViewById<TextView>(R.id.tv_order_detail_id).text)
        detail.findViewById<View>(R.id.btn_order_detail_post_comment).performClick()
        val comment = next()!!
        assertEquals(PostCommentActivity::class.java.name, comment.component?.className)
        assertEquals(103, comment.getIntExtra("stationId", 0))
    }

    @Test
    fun ordersLoadTenAPageAndRefreshFromTheFirst() {
        val (orders, adapter) = orders()
        // Pages hold ten orders. The first load gives 10, loading more brings the other 3 (13
        // distinct ids), and refreshing goes back to the first page only.
        assertEquals(10, adapter.itemCount)
        val refresh = orders.findViewById<SmartRefreshLayout>(R.id.refresh_layout_orders)
        refresh.autoLoadMore()
        waitUntil { adapter.itemCount > 10 }
        assertEquals(13, adapter.data.map { it!!.orderId }.toSet().size)
        assertEquals("新区市民中心充电站", adapter.getItem(12)!!.stationName)
        refresh.autoRefresh()
        waitUntil { adapter.itemCount == 10 }
    }
}
