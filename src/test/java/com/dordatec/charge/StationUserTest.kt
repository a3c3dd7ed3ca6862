/*
 * Tests the logged-in actions that change a station on the server: adding it to and removing it
 * from the collected list, and posting a comment from an order that then shows on station 101's
 * detail. detail101 opens that detail directly with the extras the map screen passes and waits for
 * its name, and toastBecomes waits until a given toast text is the latest one.
 */
package com.dordatec.charge

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.OrdersActivity
import com.dordatec.charge.ui.activity.StationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StationUserTest : StationsBase() {
    /**
     * The count extras are strings, the form the map screen sends them in.
     */
    private fun detail101() = open(StationDetailActivity::class.java, "stationId" to 101, "dcCount" to "4", "dcCountV" to "4", "acCount" to "2", "acCountV" to "2")
        .also { waitUntil { it.text(R.id.tv_station_detail_name) == "新区市民中心充电站" } }

    private fun toastBecomes(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun collectingFollowsTheServerAndFillsTheCollectedList() {
        logIn()
        // after the login the main screen shows the "my" tab
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val openCollected = { main.findViewById<View>(R.id.btn_station_collection).performClick(); follow() }
        var collected = openCollected()
        // Before anything is collected, the collected list is hidden as empty.
        waitUntil { !collected.findViewById<View>(R.id.rv_station_collected).isVisible }
        var detail: Activity = detail101()
        // Reads which drawable resource the collection button was built from, through its
        // Robolectric shadow, to tell the collected state from the uncollected one.
        val icon = { detail.findViewById<ImageView>(R.id.btn_station_detail_collection).drawable.let { shadowOf(it).createdFromResId } }
        assertEquals(R.drawable.ic_collection, icon())
        detail.findViewById<View>(R.id.btn_station_detail_collection).performClick()
        toastBecomes("站点收藏成功")
        assertEquals(R.drawable.ic_collectioned, icon())
        collected = openCollected()
        val list = collected.findViewById<RecyclerView>(R.id.rv_station_collected)
        waitUntil { list.isVisible && list.adapter!!.itemCount == 1 }
        val row = list.rows()[0]
        // The collected row shows 4 /6 and 2 /6 for station 101, from the collected list's own
        // answer rather than the extras given to the detail.
        assertEquals(listOf("新区市民中心充电站", "4", "/6", "2", "/6"), listOf(R.id.tv_station_name, R.id.tv_dc_count, R.id.tv_dcv_count,
            R.id.tv_ac_count, R.id.tv_acv_count).map { row.text(it) })
        row.performClick()
        detail = follow()
        // A detail opened from the collected list learns its collected state after it opens, so
        // the filled icon is waited for.
        waitUntil { icon() == R.drawable.ic_collectioned }
        detail.findViewById<View>(R.id.btn_station_detail_collection).performClick()
        toastBecomes("移除站点收藏成功")
        assertEquals(R.drawable.ic_collection, icon())
        collected = openCollected()
        waitUntil { !collected.findViewById<View>(R.id.rv_station_collected).isVisible }
    }

    @Test
    fun aCommentPostedFromAnOrderShowsOnItsStation() {
        logIn()
        val orders = open(OrdersActivity::class.java).findViewById<RecyclerView>(R.id.rv_orders)
        waitUntil { orders.adapter!!.itemCount == 1 }
        orders.rows()[0].performClick()
        val order = follow()
        waitUntil { order.text(R.id.tv_order_detail_station_name) == "新区市民中心充电站" }
        order.findViewById<View>(R.id.btn_order_detail_post_comment).performClick()
        val post = follow()
        post.findViewById<View>(R.id.btn_post_comment_commit).performClick()
        // An empty comment is refused with a toast before anything is sent.
        assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast())
        post.findViewById<RatingBar>(R.id.rb_post_comment).rating = 3f
        post.findViewById<EditText>(R.id.et_post_comment).setText("排队少，充得快")
        post.findViewById<View>(R.id.btn_post_comment_commit).performClick()
        toastBecomes("评论提交成功")
        val detail = detail101()
        // Station 101 had two comments, so the posted one makes three and is the first row, with
        // the rating of 3 set above.
        waitUntil { detail.text(R.id.tv_station_detail_comments_hint) == "评论(3)" }
        val newest = detail.findViewById<RecyclerView>(R.id.rv_station_detail_comments).rows()[0]
        assertEquals("排队少，充得快", newest.text(R.id.tv_content))
        assertEquals(3f, newest.findViewById<RatingBar>(R.id.rb_comment).rating)
    }
}
