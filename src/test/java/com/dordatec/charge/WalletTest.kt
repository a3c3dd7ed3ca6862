/*
 * Tests the wallet screen of a logged-in user: the balance, recharging through the payment popup,
 * and the paged list of records. The class seed adds 11 consumption records, so together with the
 * data file's recharge and consumption there are 13 records, shown ten to a page. The PayTask
 * stub's setNextResult decides whether a single Alipay payment succeeds.
 */
package com.dordatec.charge

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.dordatec.charge.ui.activity.WalletActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class WalletTest : ChargeAppTest() {
    companion object {
        /** 11 more consumption records, besides the recharge and the consumption of the data file. */
        @JvmStatic
        @BeforeClass
        fun seed() = seedOrders(11)
    }

    private fun wallet(): Pair<WalletActivity, RecyclerView> {
        logIn()
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        val list = wallet.findViewById<RecyclerView>(R.id.rv_wallet)
        waitUntil { list.adapter!!.itemCount > 0 }
        return wallet to list
    }

    private fun record(list: RecyclerView, i: Int): String {
        list.scrollToPosition(i)
        // A RecyclerView binds only the rows near the visible area, so the list is scrolled to the
        // position and its holder is waited for before the text is read.
        waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tv_record).text.toString()
    }

    @Test
    fun walletShowsBalanceAndRechargesThroughAlipayOnly() {
        val (wallet, list) = wallet()
        assertEquals("148.00", wallet.findViewById<TextView>(R.id.tv_wallet_balance).text)
        assertEquals("消费", record(list, 0))
        val recharge = wallet.findViewById<View>(R.id.btn_wallet_recharge)
        recharge.performClick()
        // An empty amount is refused with a toast, and no popup opens.
        assertEquals("充值金额有误", ShadowToast.getTextOfLatestToast())
        assertNull(popup(wallet))
        wallet.findViewById<EditText>(R.id.et_wallet_recharge).setText("50")
        // The payment answers unpaid unless it is told otherwise.
        for ((pay, answer) in listOf(R.id.btn_alipay to "充值失败", R.id.btn_alipay to "充值成功", R.id.btn_wxpay to "暂未开通")) {
            // Only the second Alipay pass is given status 9000; the first gets the default answer
            // and fails, and the wxpay button answers that it is not yet available.
            if (answer == "充值成功") PayTask.setNextResult(mapOf("resultStatus" to "9000"))
            // The toast is reset for each pass, so the wait sees this pass's answer.
            ShadowToast.reset()
            recharge.performClick()
            popup(wallet)!!.findViewById<View>(pay).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == answer }
        }
    }

    @Test
    fun recordsLoadTenAPageAndRefreshFromTheFirst() {
        val (wallet, list) = wallet()
        assertEquals(10, list.adapter!!.itemCount)
        val refresh = wallet.findViewById<SmartRefreshLayout>(R.id.refresh_layout_wallet)
        refresh.autoLoadMore()
        waitUntil { list.adapter!!.itemCount > 10 }
        // The first page holds ten records, one load-more adds the other three, and the last of
        // them, at position 12, is the recharge.
        assertEquals(13, list.adapter!!.itemCount)
        assertEquals("充值", record(list, 12))
        refresh.autoRefresh()
        // A refresh reloads from the first page, so the list returns to ten items.
        waitUntil { list.adapter!!.itemCount == 10 }
        // a refresh that fails ends its spinner too
        failRequests()
        waitUntil { refresh.state == RefreshState.None }
        refresh.autoRefresh()
        // After a failed refresh the list is hidden.
        waitUntil { !list.isVisible }
        later()
        assertFalse(refresh.isRefreshing)
    }
}
