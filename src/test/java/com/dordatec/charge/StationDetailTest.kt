/*
 * Drives the station list, station detail, period price, pile and comment screens through
 * Robolectric, using StationsBase to set the clock, build each started screen from its intent and
 * read laid-out list rows. Each test opens the station list from MainActivity's map tab after
 * turning down the location popup, then clicks through to the screen under test and compares its
 * text with the loaded data. Values that arrive after a request are read only after a waitUntil on
 * a field or an item count, so a check never sees a half-loaded screen.
 */
package com.dordatec.charge

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationCommentsApi
import com.dordatec.charge.http.api.StationsApi
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.MoreCommentActivity
import com.dordatec.charge.ui.activity.MorePileActivity
import com.dordatec.charge.ui.activity.ScanChargeActivity
import com.dordatec.charge.ui.adapter.StationAdapter
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StationDetailTest : StationsBase() {
    /**
     * Waits for the adapter to hold at least one item before laying it out, so rows() never reads
     * a list whose load is still in flight; a list that stays empty never passes this wait.
     */
    private fun rowsOf(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).let { list ->
        waitUntil { list.adapter!!.itemCount > 0 }
        list.rows()
    }

    /** The station list, from the map tab with location turned down. */
    private fun stationList(): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The popup button is looked up as nullable because the popup is absent once a rejection
        // has been remembered, and then the click is skipped.
        main.findViewById<View?>(R.id.btn_location_popup_reject)?.performClick()
        main.findViewById<View>(R.id.btn_station_map_list).performClick()
        // follow() builds the activity the list button started, which is the station list returned
        // here.
        return follow()
    }

    private fun detailOf(name: String): Activity {
        // first throws if no row shows the given name.
        stationList().let { rowsOf(it, R.id.rv_stations).first { row -> row.text(R.id.tv_station_name) == name }.performClick() }
        // The detail's name field matching the clicked name shows that the station's data has
        // arrived.
        return follow().also { waitUntil { it.text(R.id.tv_station_detail_name) == name } }
    }

    /**
     * The six detail count fields in layout order, the dc trio and then the ac trio, so one
     * assertEquals checks all of them; station 101 reads 4, /4, 空闲4, 2, /2, 空闲2.
     */
    private val Activity.counts get() = listOf(R.id.tv_station_detail_dc_count, R.id.tv_station_detail_dcv_count, R.id.tv_station_detail_dcv_count_,
        R.id.tv_station_detail_ac_count, R.id.tv_station_detail_acv_count, R.id.tv_station_detail_acv_count_).map { text(it) }

    @Test
    fun listPagesNearbyStationsAndOpensTheirDetail() {
        // Fixes local time at 09:30:05, so the prices the rows show belong to a known period.
        clockAt(9, 30)
        // Robolectric now throws when no activity handles a started intent, so a map-app link
        // resolves only after install() has registered a handler for its scheme.
        shadowOf(app).checkActivities(true)
        val list = stationList()
        var rows = rowsOf(list, R.id.rv_stations)
        assertEquals(listOf("新区市民中心充电站", "火车站东广场充电站", "工业园区快充站", "老城商业街慢充站", "物流园充电站"), rows.map { it.text(R.id.tv_station_name) })
        assertEquals(listOf("营业时间 06:00-23:00", "¥1.45", "1.0km", "1", "/2", "2", "/3"), listOf(R.id.tv_station_open_time, R.id.tv_station_kilowatt_hour,
            R.id.tv_station_distance, R.id.tv_dc_count, R.id.tv_dcv_count, R.id.tv_ac_count, R.id.tv_acv_count).map { rows[1].text(it) })
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.refresh_layout_stations)
        // One page already holds all five stations, so the footer reports no more data before any
        // pull.
        assertTrue(refresh.noMoreData())
        // A pull reloads from the first page and replaces the rows instead of appending them,
        // which is why five rows remain afterwards.
        refresh.autoRefresh()
        later()
        waitUntil { !refresh.isRefreshing }
        rows = list.findViewById<RecyclerView>(R.id.rv_stations).rows()
        assertEquals(5, rows.size)
        // With a baidumap handler registered, the link carries the URL-encoded name and the
        // station's coordinates 41.028,113.1051.
        install("baidumap")
        rows[1].findViewById<View>(R.id.tv_station_distance).performClick()
        list.click("去往百度地图")
        assertEquals("baidumap://map/direction?origin=我的位置&destination=name:${Uri.encode("火车站东广场充电站")}|latlng:41.028,113.1051&mode=driving", next()!!.dataString)
        // Row 0 is station 101, with all 4 DC and all 2 AC guns idle.
        rows[0].performClick()
        val detail = follow()
        assertEquals(listOf("4", "/4", "空闲4", "2", "/2", "空闲2"), detail.counts)
        // The comment hint fills in later than the header, so it is waited for; 评论(2) matches the
        // two comment rows read below.
        waitUntil { detail.text(R.id.tv_station_detail_comments_hint) == "评论(2)" }
        assertEquals(listOf("新区市民中心充电站", "集宁区新区市民中心东侧停车场", "营业时间 00:00-24:00", "示例充电", "0.3km"),
            listOf(R.id.tv_station_detail_name, R.id.tv_station_detail_location, R.id.tv_station_detail_open_hours, R.id.tv_station_detail_operator,
                R.id.tv_station_detail_distance).map { detail.text(it) })
        assertEquals(5f, detail.findViewById<RatingBar>(R.id.rb_station_detail).rating)
        assertEquals(listOf("139****0000", "138****0000"), rowsOf(detail, R.id.rv_station_detail_comments).map { it.text(R.id.tv_phone) })
        // the pictures come from the server's image address
        val banner = detail.findViewById<Banner<String, *>>(R.id.banner_station_detail)
        // A banner picture counts as loaded once any ImageView inside the banner has a drawable.
        waitUntil { banner.images().any { it.drawable != null } }
        // Only a market handler is installed, so choosing the Gaode option shows the not-installed
        // toast and opens the market page of com.autonavi.minimap instead.
        install("market")
        detail.findViewById<View>(R.id.tv_station_detail_distance).performClick()
        detail.click("去往高德地图")
        assertEquals("您尚未安装高德地图", ShadowToast.getTextOfLatestToast())
        assertEquals("market://details?id=com.autonavi.minimap", next()!!.dataString)
        detail.findViewById<View>(R.id.btn_station_detail_start_charge).performClick()
        assertEquals(ScanChargeActivity::class.java.name, next()!!.component?.className)
    }

    /**
     * Collects the ImageViews of a view tree depth first, because the banner nests its pictures
     * inside its own pages; a view that is neither an ImageView nor a ViewGroup yields an empty
     * list.
     */
    private fun View.images(): List<ImageView> = if (this is ImageView) listOf(this)
    else (this as? ViewGroup)?.children?.flatMap { it.images() }?.toList() ?: listOf()

    @Test
    fun priceIsThatOfThePeriodOfTheCurrentMinute() {
        // At 10:59:05 the 08:00-10:59 period still applies, so its last minute belongs to it; at
        // 11:00:05 below the next period, at ¥1.25, takes over.
        clockAt(10, 59)
        var detail = detailOf("新区市民中心充电站")
        assertEquals(listOf("¥1.45", "当前时段：(08:00-10:59)"), listOf(R.id.tv_charging_kilowatt_hour, R.id.tv_station_detail_current).map { detail.text(it) })
        detail.findViewById<View>(R.id.btn_station_detail_period_price).performClick()
        // The period price screen lists five periods.
        val prices = rowsOf(follow(), R.id.rv_period_price)
        assertEquals(5, prices.size)
        // Row 1 is the current period, and its ¥1.45 is the 0.85 electricity fee plus the 0.60
        // service fee.
        assertEquals(listOf("¥1.45", "当前时段：(08:00-10:59)", "电费:0.85/度", "服务费:0.60元/度"), listOf(R.id.tv_period_price_kilowatt_hour,
            R.id.tv_period_price_time, R.id.tv_period_price_ele, R.id.tv_period_price_ser).map { prices[1].text(it) })
        clockAt(11, 0)
        // detailOf builds the list and the detail anew, so both read the new clock.
        detail = detailOf("新区市民中心充电站")
        assertEquals(listOf("¥1.25", "当前时段：(11:00-17:59)"), listOf(R.id.tv_charging_kilowatt_hour, R.id.tv_station_detail_current).map { detail.text(it) })
    }

    @Test
    fun aRowShowsItsOwnStationsPriceAlsoInAPeriodPastMidnight() {
        // At 02:00 only a period that wraps past midnight can match.
        clockAt(2, 0)
        val list = stationList().findViewById<RecyclerView>(R.id.rv_stations)
        waitUntil { list.adapter!!.itemCount > 0 }
        list.rows()
        val adapter = list.adapter as StationAdapter
        val price = { start: String, end: String ->
            val station = Gson().toJsonTree(adapter.getItem(0)).asJsonObject.apply {
                add("chargingTimeList", Gson().toJsonTree(listOf(mapOf("startTime" to start, "endTime" to end, "elePrice" to "0.30", "serPrice" to "0.30"))))
            }
            adapter.setData(listOf(Gson().fromJson(station, StationsApi.Station::class.java)))
            list.rows()[0].text(R.id.tv_station_kilowatt_hour)
        }
        // 02:00 lies outside 08:00-22:59, so no period matches and the price text is empty.
        assertEquals("", price("08:00", "22:59"))
        // 02:00 lies inside 23:00-07:59 across midnight, giving 0.30 + 0.30 = ¥0.60.
        assertEquals("¥0.60", price("23:00", "07:59"))
    }

    @Test
    fun failedLoadsEndTheirSpinners() {
        val list = stationList()
        // The comments screen of station 101 is opened directly with its id extra.
        val more = open(MoreCommentActivity::class.java, "stationId" to 101)
        val pulls = listOf(list to R.id.refresh_layout_stations, more to R.id.refresh_layout_comments)
            .map { (screen, id) -> screen.findViewById<SmartRefreshLayout>(id) }
        // Both lists must have loaded before failRequests() changes what the requests answer.
        rowsOf(list, R.id.rv_stations)
        rowsOf(more, R.id.rv_comments)
        // the pulls that the screens start themselves end first
        later()
        waitUntil { pulls.all { it.state == RefreshState.None } }
        failRequests()
        for (refresh in pulls) {
            // The toast is reset for each layout, so the wait below sees this pull's toast and not
            // the previous one.
            ShadowToast.reset()
            refresh.autoRefresh()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            later()
            // The spinner must have stopped although the load failed.
            assertFalse(refresh.isRefreshing)
        }
    }

    @Test
    fun countsSplitIdleAndAllGunsByTypeAndTheGunsShowByTab() {
        var detail = detailOf("火车站东广场充电站")
        // Station 102 has 1 of 2 DC and 2 of 3 AC guns idle.
        assertEquals(listOf("1", "/2", "空闲1", "2", "/3", "空闲2"), detail.counts)
        detail.findViewById<View>(R.id.ll_station_detail_dc).performClick()
        val piles = follow() as MorePileActivity
        // The DC block opens the pile screen on its DC tab: one idle and one offline pile,
        // matching 1 of 2.
        assertEquals(listOf("空闲", "离线"), rowsOf(piles, R.id.rv_more_pile_dcac).map { it.text(R.id.tv_status) })
        piles.findViewById<View>(R.id.btn_more_pile_ac).performClick()
        // The AC tab lists three piles, two of them idle, matching 2 of 3.
        assertEquals(listOf("空闲", "空闲", "离线"), rowsOf(piles, R.id.rv_more_pile_dcac).map { it.text(R.id.tv_status) })
        // a pull reloads the tab shown
        piles.refreshLayout!!.autoRefresh()
        later()
        waitUntil { !piles.refreshLayout!!.isRefreshing }
        assertEquals(3, rowsOf(piles, R.id.rv_more_pile_dcac).size)
        // a station with no DC piles hides that block, and its DC tab shows the empty view
        detail = detailOf("老城商业街慢充站")
        assertFalse(detail.findViewById<View>(R.id.ll_station_detail_dc).isVisible)
        assertFalse(detail.findViewById<View>(R.id.divider_station_detail).isVisible)
        detail.findViewById<View>(R.id.ll_station_detail_ac).performClick()
        val acOnly = follow()
        // Waiting for the AC tab's rows first makes the empty view checked below belong to the DC
        // tab.
        rowsOf(acOnly, R.id.rv_more_pile_dcac)
        acOnly.findViewById<View>(R.id.btn_more_pile_dc).performClick()
        assertTrue(acOnly.findViewById<View>(R.id.ll_more_pile_empty).isVisible)
        assertFalse(acOnly.findViewById<View>(R.id.rv_more_pile_dcac).isVisible)
    }

    @Test
    fun commentsPageToTheLastAndEmptyAnswersShowEmptyStates() {
        var detail = detailOf("新区市民中心充电站")
        detail.findViewById<View>(R.id.btn_station_detail_more_comment).performClick()
        val more = follow()
        // Both of station 101's comments fit on one page, so the footer reports no more data.
        assertEquals(listOf("夜间电价便宜，就是周末人多", "充电速度快，车位也好找"), rowsOf(more, R.id.rv_comments).map { it.text(R.id.tv_content) })
        assertTrue(more.findViewById<SmartRefreshLayout>(R.id.refresh_layout_comments).noMoreData())
        // a user name shorter than a phone number is masked from its fourth character on
        for ((screen, id) in listOf(detail to R.id.rv_station_detail_comments, more to R.id.rv_comments)) {
            val comments = screen.findViewById<RecyclerView>(id)
            @Suppress("UNCHECKED_CAST")
            (comments.adapter as AppAdapter<StationCommentsApi.StationComment.Comment>).setData(listOf(StationCommentsApi.StationComment.Comment("0", "好", "5", "abc12")))
            assertEquals("abc****", comments.rows()[0].text(R.id.tv_phone))
        }
        detail = detailOf("火车站东广场充电站")
        // Station 102 has no comments, so the empty block shows and the more button is hidden.
        waitUntil { detail.findViewById<View>(R.id.ll_station_detail_comment_empty).isVisible }
        assertFalse(detail.findViewById<View>(R.id.btn_station_detail_more_comment).isVisible)
        // Rebuilds the comments screen from the earlier intent with stationId set to 102, whose
        // empty answer hides the list.
        val none = Robolectric.buildActivity(more.javaClass, more.intent.putExtra("stationId", 102)).setup().get()
        waitUntil { !none.findViewById<View>(R.id.rv_comments).isVisible }
    }
}
