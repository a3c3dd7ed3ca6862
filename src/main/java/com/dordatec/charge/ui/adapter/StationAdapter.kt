/*
 * Binds charging-station rows in a list and gives each row a tap action that starts navigation.
 * Each bind fills in the name, opening hours, the straight-line distance from a position read once
 * when the adapter is built, the price in effect at the current minute, summed AC/DC pile counts
 * and the star rating. Tapping the distance opens a bottom list that hands the station's
 * coordinates to AMap or Baidu Maps. If that app is missing, it falls back to the app-store page.
 */
package com.dordatec.charge.ui.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.hjq.toast.ToastUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSelectListener
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationsApi
import com.tencent.mmkv.MMKV
import per.wsj.library.AndRatingBar
import java.math.BigDecimal
import java.util.Calendar
import kotlin.math.roundToInt

class StationAdapter(context: Context) : AppAdapter<StationsApi.Station>(context) {
    /**
     * Read only in init and never refreshed, so every row measures from the location stored when
     * the adapter was created.
     */
    private var myPosition:LatLng
    init {
        val lat = MMKV.defaultMMKV().decodeDouble("user_lat")
        val lng = MMKV.defaultMMKV().decodeDouble("user_lng")
        myPosition = LatLng(lat, lng)
    }

    /**
     * viewType is ignored; every row uses the same holder and layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<StationsApi.Station>.AppViewHolder {
        return ViewHolder()
    }

    /**
     * Each view is looked up on first access and cached for the holder's lifetime, so recycled
     * rows skip repeated lookups.
     */
    inner class ViewHolder : AppViewHolder(R.layout.item_station) {
        private val tvName: TextView? by lazy { findViewById<TextView>(R.id.tv_station_name) }
        private val tvOpenTime: TextView? by lazy { findViewById<TextView>(R.id.tv_station_open_time) }
        private val tvPrice: TextView? by lazy { findViewById<TextView>(R.id.tv_station_kilowatt_hour) }
        private val tvDistance: TextView? by lazy { findViewById<TextView>(R.id.tv_station_distance) }
        private val tvDcCount: TextView? by lazy { findViewById<TextView>(R.id.tv_dc_count) }
        private val tvDcvCount: TextView? by lazy { findViewById<TextView>(R.id.tv_dcv_count) }
        private val tvAcCount: TextView? by lazy { findViewById<TextView>(R.id.tv_ac_count) }
        private val tvAcvCount: TextView? by lazy { findViewById<TextView>(R.id.tv_acv_count) }
        private val ratingBar: AndRatingBar? by lazy { findViewById<AndRatingBar>(R.id.rb_station) }

        override fun onBindView(position: Int) {
            // The item must be non-null and have a latitude: the !! below throws otherwise, and
            // later lines rely on that smart cast to use item without safe calls.
            val item = getItem(position)
            tvName?.text = item?.stationName
            tvOpenTime?.text = "营业时间 ${item?.openTimeStart}-${item?.openTimeEnd}"
            // calculateLineDistance returns metres, shown in kilometres to one decimal place, so
            // 1999 m shows as "2.0km" and 850 m as "0.9km".
            val dist = AMapUtils.calculateLineDistance(myPosition,
                LatLng(item?.latitude!!, item.longitude)).roundToInt()
            tvDistance?.text = "${"%.1f".format(dist / 1000.0)}km"
            // Every frame containing the current minute overwrites the price, so when frames
            // overlap the last match in list order wins. If none matches, no price is shown, not
            // even that of a recycled row.
            tvPrice?.text = ""
            item.chargingTimeList.forEach {
                if (isPartOf(it)) {
                    // Row price is electricity price plus service price, added as BigDecimal. The
                    // clock is read again for every frame checked.
                    tvPrice?.text = "¥${BigDecimal(it.elePrice).add(BigDecimal(it.serPrice))}"
                }
            }

            // Totals cover all pile entries and skip null ones, so entries with countAC 2 and 3
            // show AC as 5.
            var acCount = 0
            var acvCount = 0
            var dcCount = 0
            var dcvCount = 0

            item.pileInfoList.forEach {
                it?.let {
                    acCount += it.countAC
                    acvCount += it.countACV
                    dcCount += it.countDC
                    dcvCount += it.countDCV
                }
            }
            // Each type is shown as a count followed by "/" and its second count, such as 5 then
            // "/2".
            tvAcCount?.text = acCount.toString()
            tvAcvCount?.text = "/${acvCount}"
            tvDcCount?.text = dcCount.toString()
            tvDcvCount?.text = "/${dcvCount}"
            ratingBar?.rating = item.commentStar.toFloat()

            // The listener is replaced on every bind, so a recycled row navigates to the station
            // it currently shows, not the one captured earlier.
            tvDistance?.setOnClickListener {
                XPopup.Builder(context)
                    .asBottomList("", arrayOf("去往高德地图", "去往百度地图"),
                        OnSelectListener { position, text ->
                            when (position) {
                                // Entry 0 is AMap: the URI carries destination latitude, longitude
                                // and the URL-encoded station name.
                                0 -> {
                                    try {
                                        val intent = Intent()
                                        intent.action = "android.intent.action.VIEW"
                                        intent.addCategory("android.intent.category.DEFAULT")
                                        intent.data =
                                            Uri.parse("androidamap://route/plan/?dlat=" + item?.latitude + "&dlon=" + item?.longitude + "&dname=" + Uri.encode(item?.stationName) + "&dev=0&t=0")
                                        // Throws ActivityNotFoundException when no installed app
                                        // handles the scheme, which leads to the store fallback
                                        // below.
                                        context.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        ToastUtils.show("您尚未安装高德地图")
                                        val uri = Uri.parse("market://details?id=com.autonavi.minimap")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        // Without an app that handles market links, only the toast
                                        // appears and nothing is launched, so no second exception
                                        // is raised.
                                        if (intent.resolveActivity(context.packageManager) != null) {
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                                // Entry 1 is Baidu Maps: origin is the user's location and
                                // destination joins the encoded name with lat,lng for driving
                                // directions.
                                1 -> {
                                    try {
                                        val intent = Intent("android.intent.action.VIEW")
                                        intent.data =
                                            Uri.parse("baidumap://map/direction?origin=我的位置&destination=name:" + Uri.encode(item?.stationName) + "|latlng:" + item?.latitude + "," + item?.longitude + "&mode=driving")
                                        context.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        ToastUtils.show("您尚未安装百度地图")
                                        val uri = Uri.parse("market://details?id=com.baidu.BaiduMap")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        if (intent.resolveActivity(context.packageManager) != null) {
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                            }
                        })
                    .show()
            }
        }
        // Whether the current time of day lies within the given charging time frame
        private  fun  isPartOf(timeFrame: StationsApi.ChargingTime):Boolean{
            // The range check is inclusive at both ends. A frame whose end is earlier than its
            // start, such as 22:00-06:00, wraps past midnight: it matches from its start or up to
            // its end.
            val curTime = Calendar.getInstance()
            // HOUR_OF_DAY runs 0-23 in the default time zone, so minNum lies between 0 and 1439.
            val hour = curTime.get(Calendar.HOUR_OF_DAY)
            val minute = curTime.get(Calendar.MINUTE)
            val minNum = hour.times(60) + minute
            // Both bounds must be non-null; the !! throws otherwise and aborts the whole bind.
            val start = getMinNum(timeFrame.startTime!!)
            val end = getMinNum(timeFrame.endTime!!)
            // For 22:00-06:00, start is 1320 and end is 360. At 23:30 (1410) the wrap branch
            // matches, and at 12:00 (720) neither branch does.
            if (minNum >= start && minNum <= end || start > end && (minNum >= start || minNum <= end)) {
                return true
            }
            return false
        }
        // Converts "HH:mm" to minutes since midnight
        private  fun getMinNum(time:String):Int{
            val split = time.split(":")
            // "08:30" gives 8*60+30 = 510. Spaces around parts are trimmed, a string without ":"
            // throws IndexOutOfBoundsException, and non-digits throw NumberFormatException.
            return split[0].trim().toInt().times(60) +  split[1].trim().toInt()
        }
    }

}
