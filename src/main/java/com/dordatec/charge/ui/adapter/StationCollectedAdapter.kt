/*
 * Binds a list of collected charging stations to item_station rows, showing each station's name,
 * opening hours, straight-line distance from the stored user position, charger counts and star
 * rating. The adapter reads the user's coordinates once from MMKV. Each ViewHolder looks up its
 * views lazily and fills them from getItem when bound. Tapping the distance opens a bottom list
 * that passes the station's coordinates to one of two external map apps, and falls back to the
 * store page when that app is missing.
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
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationsCollectedApi
import com.tencent.mmkv.MMKV
import kotlin.math.roundToInt
import per.wsj.library.AndRatingBar

class StationCollectedAdapter(context: Context) :
    AppAdapter<StationsCollectedApi.Result.Station>(context) {

    /**
     * Read once when the adapter is built, so every distance uses the coordinates stored under
     * user_lat and user_lng at that moment; later changes to those keys are not seen until a new
     * adapter is made.
     */
    private var myPosition = LatLng(
        MMKV.defaultMMKV().decodeDouble("user_lat"),
        MMKV.defaultMMKV().decodeDouble("user_lng")
    )

    /**
     * Every row uses the same layout, so viewType is ignored and each call returns a fresh
     * ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<StationsCollectedApi.Result.Station>.AppViewHolder(R.layout.item_station) {

        /**
         * Each view is found on first access and then kept by this holder for every later bind.
         */
        private val tvName by lazy { findViewById<TextView>(R.id.tv_station_name) }
        private val tvOpenTime by lazy { findViewById<TextView>(R.id.tv_station_open_time) }
        private val tvDistance by lazy { findViewById<TextView>(R.id.tv_station_distance) }

        private val tvDcCount by lazy { findViewById<TextView>(R.id.tv_dc_count) }
        private val tvDcvCount by lazy { findViewById<TextView>(R.id.tv_dcv_count) }
        private val tvAcCount by lazy { findViewById<TextView>(R.id.tv_ac_count) }
        private val tvAcvCount by lazy { findViewById<TextView>(R.id.tv_acv_count) }

        private val ratingBar by lazy { findViewById<AndRatingBar>(R.id.rb_station) }

        override fun onBindView(position: Int) {
            val item = getItem(position)

            tvName?.text = item?.stationName
            tvOpenTime?.text = "营业时间 ${item?.openTimeStart}-${item?.openTimeEnd}"
            // Both coordinates must be present; if either is null, the row shows the
            // unknown-distance text instead.
            if (item?.latitude != null && item.longitude != null) {
                val stationPosition = LatLng(item.latitude!!, item.longitude!!)
                // Straight-line distance in metres, rounded to a whole metre before the kilometre
                // formatting below.
                val distance =
                    AMapUtils.calculateLineDistance(myPosition, stationPosition).roundToInt()
                // In kilometres to one decimal place: 1999 m shows "2.0km" and 850 m "0.9km".
                tvDistance?.text = "${"%.1f".format(distance / 1000.0)}km"
            } else {
                tvDistance?.text = "未知"
            }
            val dcCount = item?.countDC
            val dcvCount = item?.countV
            val acCount = item?.countAC
            val acvCount = item?.countV
            tvAcCount?.text = "$acCount"
            tvAcvCount?.text = "/$acvCount"
            tvDcCount?.text = "$dcCount"
            tvDcvCount?.text = "/$dcvCount"
            ratingBar?.rating = item?.commentStar!!.toFloat()

            // A new listener is set on every bind and replaces the one from the row's previous
            // item, so the popup always uses the station bound most recently.
            tvDistance?.setOnClickListener {
                XPopup.Builder(context)
                    .asBottomList(
                        "", arrayOf("去往高德地图", "去往百度地图"),
                        { position, _ ->
                            when (position) {
                                // Here position is the index of the tapped entry in the two-item
                                // list, not the adapter position: 0 is the first entry and 1 the
                                // second.
                                0 -> {
                                    try {
                                        val intent = Intent()
                                        intent.action = "android.intent.action.VIEW"
                                        intent.addCategory("android.intent.category.DEFAULT")
                                        // The station name is URL encoded, so a name containing
                                        // '&' or '#' reaches the map app whole.
                                        intent.data =
                                            Uri.parse(
                                                "androidamap://route/plan/?dlat=${item?.latitude}&dlon=${item?.longitude}&dname=${Uri.encode(item?.stationName)}&dev=0&t=0"
                                            )
                                        context.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        // Reached only when no installed activity can open the
                                        // androidamap URI, so the user is told and sent to the
                                        // store listing instead.
                                        ToastUtils.show("您尚未安装高德地图")
                                        val uri = Uri.parse("market://details?id=com.autonavi.minimap")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        // Checked first so that a device with no app store does
                                        // not throw a second ActivityNotFoundException; in that
                                        // case nothing more happens.
                                        if (intent.resolveActivity(context.packageManager) != null) {
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                                // The second entry asks for a driving route from the current
                                // location to the station's name and coordinates.
                                1 -> {
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data =
                                            Uri.parse(
                                                "baidumap://map/direction?origin=我的位置&destination=name:" +
                                                        "${Uri.encode(item?.stationName)}|latlng:${item?.latitude},${item?.longitude}&mode=driving"
                                            )
                                        context.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        // Same fallback as the first entry, but the store is
                                        // pointed at the other map app's package.
                                        ToastUtils.show("您尚未安装百度地图")
                                        val uri = Uri.parse("market://details?id=com.baidu.BaiduMap")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        if (intent.resolveActivity(context.packageManager) != null) {
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                            }
                        }).show()

            }

        }

    }
}
