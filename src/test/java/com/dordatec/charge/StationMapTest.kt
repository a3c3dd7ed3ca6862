/*
 * Tests MainActivity's map tab: station markers, the card for a tapped marker, the search history
 * and the hand-off to map apps. start() builds a fresh MainActivity and stores it in main, and the
 * map getter reads the map view from main, so marker checks apply to the latest start. Location
 * comes from StationsBase.fixAt together with Robolectric's permission and LocationManager
 * shadows, while the popup answer and other values are read back from MMKV.
 */
package com.dordatec.charge

import android.location.LocationManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.StationDetailActivity
import com.dordatec.charge.ui.activity.StationsActivity
import com.dordatec.charge.ui.fragment.StationMapFragment
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StationMapTest : StationsBase() {
    private lateinit var main: MainActivity
    private val map: AMap get() = main.findViewById<TextureMapView>(R.id.map).map

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main = it }

    /** Stations loaded around the default point after the location popup is turned down. */
    private fun startRejected(): MainActivity {
        start().findViewById<View>(R.id.btn_location_popup_reject).performClick()
        // Five markers means the stations around the default point have been drawn.
        waitUntil { map.mapScreenMarkers.size == 5 }
        return main
    }

    /**
     * Marker titles are station ids such as 102; first throws when no marker has the given title.
     */
    private fun tap(station: String) = map.clickMarker(map.mapScreenMarkers.first { it.title == station })

    @Test
    fun agreedLocationShowsStationsAroundTheFixAndOpensThem() {
        clockAt(9, 30)
        start().findViewById<View>(R.id.btn_location_popup_agree).performClick()
        // Grants exactly the permissions the screen asked for and then delivers the result by
        // hand; the IntArray of zeros reports each of them as PERMISSION_GRANTED.
        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // The fix is simulated again on each poll, so it reaches the location request whenever
        // that request starts listening.
        waitUntil { fixAt(41.06, 113.09); map.mapScreenMarkers.size == 5 }
        // nearest first: the fix is beside station 105
        assertEquals("105", map.mapScreenMarkers[0].title)
        val icon = map.mapScreenMarkers.first { it.title == "102" }.icon.view
        // Station 102's marker shows its price and 快1 慢2, the same idle DC and AC counts as its
        // list row.
        assertEquals(listOf("1.45", "快1", "慢2"), listOf(R.id.tv_marker_price, R.id.tv_marker_dc, R.id.tv_marker_ac).map { icon.text(it) })
        tap("102")
        // From the fix at 41.06,113.09, station 102 at 41.028,113.1051 lies about 3.8 km away.
        assertEquals(listOf("火车站东广场充电站", "营业时间 06:00-23:00", "3.8km", "¥1.45", "1", "/2", "2", "/3"),
            listOf(R.id.tv_station_map_title, R.id.tv_station_map_open_time, R.id.tv_station_map_distance, R.id.tv_station_map_kilowatt_hour,
                R.id.tv_station_map_dc_count, R.id.tv_station_map_dcv_count, R.id.tv_station_map_ac_count, R.id.tv_station_map_acv_count).map { main.text(it) })
        main.findViewById<View>(R.id.ll_station_map_detail).performClick()
        val detail = next()!!
        assertEquals(StationDetailActivity::class.java.name, detail.component?.className)
        // The detail intent carries the id as an Int and the counts as strings, the same forms
        // that open() in StationsBase puts into extras.
        assertEquals(listOf(102, "1", "2", "2", "3"), listOf("stationId", "dcCount", "dcCountV", "acCount", "acCountV").map { detail.extras?.get(it) })
        main.findViewById<View>(R.id.btn_station_map_list).performClick()
        assertEquals(StationsActivity::class.java.name, next()!!.component?.className)
        tap("101")
        assertEquals(5f, main.findViewById<RatingBar>(R.id.rb_station_map).rating)
        main.findViewById<View>(R.id.btn_my_location).performClick()
        // The my-location button recentres on the new fix at 41.03,113.11 and reloads the stations
        // around it, so 102, the nearest, comes first and the latitude is stored under user_lat.
        waitUntil { fixAt(41.03, 113.11); map.cameraPosition.target.latitude == 41.03 }
        val fragment = main.supportFragmentManager.fragments.first { it is StationMapFragment } as StationMapFragment
        waitUntil { fragment.stations.size == 5 && fragment.stations[0]?.stationId == 102 }
        assertEquals(5, map.mapScreenMarkers.size)
        assertEquals(41.03, MMKV.defaultMMKV().decodeDouble("user_lat"), 0.0)
    }

    @Test
    fun withoutAFixStationsLoadAroundTheDefaultPoint() {
        startRejected()
        // Without a fix the stations are ordered from the default point, where 101 is nearest.
        assertEquals("101", map.mapScreenMarkers[0].title)
        // the answer is remembered: no popup on the next start
        assertEquals(-1, MMKV.defaultMMKV().decodeInt("REQUEST_LOCATION_PERMISSION", 0))
        start()
        assertNull(main.findViewById(R.id.btn_location_popup_reject))
        waitUntil { map.mapScreenMarkers.size == 5 }
        // permission but no fix
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Coarse permission is granted but the GPS provider is off, so no fix arrives and the
        // stations again load around the default point with 101 first.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start()
        waitUntil { map.mapScreenMarkers.size == 5 }
        assertEquals("101", map.mapScreenMarkers[0].title)
    }

    @Test
    fun searchPicksStationsIntoAHistoryNewestFirst() {
        startRejected()
        val key = main.findViewById<EditText>(R.id.et_station_map_key)
        val list = main.findViewById<RecyclerView>(R.id.rv_station_map_history)
        val names = { list.rows().map { it.text(R.id.tv_name) } }
        val touch = { key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) }
        touch()
        // An empty history shows a single placeholder row.
        assertEquals(listOf("暂无历史记录"), names())
        key.setText("站东")
        // Typing replaces the history rows with the stations whose names contain the typed text.
        assertEquals(listOf("火车站东广场充电站"), names())
        list.rows()[0].performClick()
        assertEquals("火车站东广场充电站", main.text(R.id.tv_station_map_title))
        touch()
        assertEquals(listOf("火车站东广场充电站"), names())
        key.setText("物流")
        list.rows()[0].performClick()
        touch()
        assertEquals(listOf("物流园充电站", "火车站东广场充电站"), names())
        list.rows()[1].performClick()
        touch()
        // Picking 火车站东广场充电站 again while it is already in the history leaves the order unchanged,
        // so a repeat pick is not moved to the front.
        assertEquals(listOf("物流园充电站", "火车站东广场充电站"), names())
        main.findViewById<View>(R.id.map).performClick()
        // Touching the map hides the history panel.
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_station_map_history).visibility)
        touch()
        main.findViewById<View>(R.id.btn_clear_history).performClick()
        // Clearing removes the SEARCH_HISTORY key, and the list then shows all five stations.
        assertEquals(5, names().size)
        assertNull(MMKV.defaultMMKV().decodeString("SEARCH_HISTORY"))
    }

    @Test
    fun navigationHandsTheStationToAMapAppOrItsMarketPage() {
        shadowOf(app).checkActivities(true)
        startRejected()
        tap("102")
        // with no fix, from the point the stations were loaded around
        assertEquals("1.0km", main.text(R.id.tv_station_map_distance))
        main.findViewById<View>(R.id.tv_station_map_distance).performClick()
        main.click("去往百度地图")
        assertEquals("您尚未安装百度地图", ShadowToast.getTextOfLatestToast())
        // No baidumap handler is installed and activities are checked, so the app shows the
        // not-installed toast and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        install("androidamap")
        main.findViewById<View>(R.id.tv_station_map_distance).performClick()
        main.click("去往高德地图")
        // The amap link takes the destination as dlat, dlon and the encoded name.
        assertEquals("androidamap://route/plan/?dlat=41.028&dlon=113.1051&dname=${Uri.encode("火车站东广场充电站")}&dev=0&t=0", next()!!.dataString)
    }
}
