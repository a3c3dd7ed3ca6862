/*
 * Shows charging stations as markers on an AMap map around the user's located position or around a
 * fixed default point, with a search panel over the loaded stations and a detail card for the
 * selected one. initData builds the map, then starts a one-shot location fix when permission
 * exists, or otherwise follows the stored refusal flag or asks through LocationPopup. A fix
 * reaches onLocationChanged through activate and the location client, which calls queryStations;
 * each answer refills stations and draws one marker per station through addStationMarker. Marker
 * taps and search-list taps both go through setDetail, which fills the card and saves the counts,
 * name and coordinates that onClick later uses for the detail screen and for navigation. MMKV
 * holds the user coordinates, the permission refusal flag and the JSON search history.
 */
package com.dordatec.charge.ui.fragment

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.gyf.immersionbar.ImmersionBar
import com.google.gson.reflect.TypeToken
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.KeyboardUtils
import com.permissionx.guolindev.PermissionX
import com.dordatec.charge.app.AppFragment
import com.dordatec.charge.base.BaseAdapter
import com.dordatec.charge.http.api.StationsApi
import com.dordatec.charge.other.Station
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.StationDetailActivity
import com.dordatec.charge.ui.activity.StationsActivity
import com.dordatec.charge.ui.adapter.SearchHistoryAdapter
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import per.wsj.library.AndRatingBar
import com.dordatec.charge.R
import kotlin.math.roundToInt

/**
 * Serves as its own marker click listener, location result listener and map location source, and
 * also handles item clicks in the search list.
 */
class StationMapFragment : AppFragment<MainActivity>(), AMap.OnMarkerClickListener,
    AMapLocationListener, LocationSource, BaseAdapter.OnItemClickListener {

    companion object {
        fun newInstance(): StationMapFragment {
            return StationMapFragment()
        }
    }

    /**
     * Resolved from the inflated layout on first access; the lifecycle overrides below forward to
     * it.
     */
    private val mapView: TextureMapView? by lazy { findViewById(R.id.map) }
    /**
     * Set only in initMap and null if the map view is missing, which is why every map call is
     * written null-safe.
     */
    private var aMap: AMap? = null
    /**
     * A new client is created on each activate call.
     */
    private var locationClient: AMapLocationClient? = null
    /**
     * Handed over by the map in activate; passing a fix to it is what draws the location dot.
     */
    private var locationChangedListener: LocationSource.OnLocationChangedListener? = null
    private val statusView: View? by lazy { findViewById(R.id.status_view_pile) }
    private val etKey: EditText? by lazy { findViewById(R.id.et_station_map_key) }
    private val btnMyLocation: RelativeLayout? by lazy { findViewById(R.id.btn_my_location) }
    private val llStationDetail: LinearLayout? by lazy { findViewById(R.id.ll_station_map_detail) }
    private val tvTitle: TextView? by lazy { findViewById(R.id.tv_station_map_title) }
    private val tvOpenTime: TextView? by lazy { findViewById(R.id.tv_station_map_open_time) }
    private val tvDistance: TextView? by lazy { findViewById(R.id.tv_station_map_distance) }
    private val tvParkPrice: TextView? by lazy { findViewById(R.id.tv_station_map_park_price) }
    private val tvKilowattHour: TextView? by lazy { findViewById(R.id.tv_station_map_kilowatt_hour) }
    private val tvCountDc: TextView? by lazy { findViewById(R.id.tv_station_map_dc_count) }
    private val tvCountDcv: TextView? by lazy { findViewById(R.id.tv_station_map_dcv_count) }
    private val tvCountAc: TextView? by lazy { findViewById(R.id.tv_station_map_ac_count) }
    private val tvCountAcv: TextView? by lazy { findViewById(R.id.tv_station_map_acv_count) }
    private val rvHistory: RecyclerView? by lazy { findViewById(R.id.rv_station_map_history) }
    private val llHistory: LinearLayout? by lazy { findViewById(R.id.ll_station_map_history) }
    private val llSearch: LinearLayout? by lazy { findViewById(R.id.ll_station_map_search) }
    private val btnList: TextView? by lazy { findViewById(R.id.btn_station_map_list) }
    private val btnClearHistory: TextView? by lazy { findViewById(R.id.btn_clear_history) }
    private val ratingBar: AndRatingBar? by lazy { findViewById(R.id.rb_station_map) }
    /**
     * Null until a successful fix; setDetail measures from the default point while it is null.
     */
    private var myPosition: LatLng? = null
    /**
     * Options of the markers drawn from the latest query, cleared together with the markers.
     */
    private val stationMarkers: MutableList<MarkerOptions> = ArrayList()
    private var lastMarker: Marker? = null
    private var currentMarker: Marker? = null
    /**
     * Id of the station on the detail card, sent to StationDetailActivity.
     */
    private var stationId = 0
    private var adapter: SearchHistoryAdapter? = null
    /**
     * Latest query result; searching and setDetail only look stations up here, so a station can be
     * shown only while it is in this list. Entries may be null.
     */
    val stations = mutableListOf<StationsApi.Station?>()
    /**
     * Fallback centre used before any fix, after permission is refused and when a fix fails.
     */
    private val defaultLat = 41.034126
    private val defaultLng = 113.114543
    /**
     * Connector totals of the selected station as text, "-" until setDetail runs; forwarded to the
     * detail activity.
     */
    private var dcCount:String="-"
    private var dcCountV:String="-"
    private var acCount:String="-"
    private var acCountV:String="-"
    /**
     * Navigation target for the map app choices; the default point until a station is selected.
     */
    private var stationName=""
    private var stationLat=defaultLat
    private var stationLng=defaultLng

    override fun initView() {
        // The status bar colour set here is replaced in onResume.
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.c_eff0f3)
            .init()
        // Privacy consent is reported to the map SDK here, before initData creates the map and the
        // location client.
        MapsInitializer.updatePrivacyShow(getContext(), true, true)
        MapsInitializer.updatePrivacyAgree(getContext(), true)
        // All these clicks are dispatched in onClick.
        setOnClickListener(
            btnList, llSearch,
            llStationDetail, btnMyLocation, btnClearHistory, tvDistance
        )
        adapter = SearchHistoryAdapter(requireContext()).apply {
            setOnItemClickListener(this@StationMapFragment)
        }
        rvHistory?.adapter = adapter
        // Returning false lets the touch still reach the field so it gains focus; the panel is
        // only animated in and filled with saved history while it is hidden.
        etKey?.setOnTouchListener { _, _ ->
            if (llHistory?.visibility == View.GONE) {
                llHistory?.startAnimation(
                    AnimationUtils.loadAnimation(
                        context, R.anim.window_ios_in
                    )
                )
                llHistory?.isVisible = true
                getHistory()
            }
            false
        }
        etKey?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Every edit replaces the list with stations matching the text, so typing swaps
                // history for live matches and an empty text lists all loaded stations.
                getStationsByKey(editable.toString())
            }
        })
    }

    override fun initData() {
        initMap()
        // The stored user coordinates are reset to the default point on every start and replaced
        // only by a successful fix.
        MMKV.defaultMMKV().encode("user_lat", defaultLat)
        MMKV.defaultMMKV().encode("user_lng", defaultLng)
        // Only coarse permission is checked; when granted a loading dialog stays until
        // onLocationChanged hides it.
        if (PermissionX.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            openDialog(true)
            showDialog()
            getMyLocation()
        } else {
            // The flag is 0 until the user refuses, in the popup or the system dialog, and then
            // -1; with -1 stations near the default point load without asking again. Any other
            // value loads nothing here.
            when (MMKV.defaultMMKV().decodeInt("REQUEST_LOCATION_PERMISSION",0)) {
                -1 -> {
                    queryStations(defaultLat, defaultLng)
                }
                0 -> {
                    // The popup's buttons either store the refusal and load the default area, or
                    // go on to the system permission request.
                    XPopup.Builder(context)
                        .dismissOnTouchOutside(false)
                        .enableDrag(false)
                        .hasShadowBg(true)
                        .asCustom(LocationPopup(requireContext()))
                        .show()
                }
            }
        }
    }

    private fun requestLocationPermission() {
        // Asks for both location permissions and offers a settings dialog for ones denied for
        // good. Location starts only when all are granted; otherwise the refusal is stored so
        // initData will not ask again.
        PermissionX
            .init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    "您拒绝了位置权限，请在应用设置里手动开启权限",
                    "好的",
                    "算了"
                )
            }
            .request { allGranted, _, _ ->
                if (allGranted) {
                    openDialog(true)
                    showDialog()
                    getMyLocation()
                } else {
                    MMKV.defaultMMKV().encode("REQUEST_LOCATION_PERMISSION", -1)
                    queryStations(defaultLat, defaultLng)
                }
            }
    }

    override fun onClick(view: View) {
        when (view) {
            // Sends the id and the four count strings saved by the last setDetail call.
            llStationDetail -> {
                hideHistory()
                val intent = Intent(context, StationDetailActivity::class.java)
                intent.putExtra("stationId", stationId)
                intent.putExtra("dcCount",dcCount)
                intent.putExtra("dcCountV",dcCountV)
                intent.putExtra("acCount",acCount)
                intent.putExtra("acCountV",acCountV)
                startActivity(intent)
            }

            btnMyLocation -> {
                hideHistory()
                // Same check as initData, but here the popup is shown whatever the stored refusal
                // flag says.
                if (PermissionX.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    openDialog(true)
                    showDialog()
                    getMyLocation()
                } else {
                    XPopup.Builder(context)
                        .dismissOnTouchOutside(false)
                        .enableDrag(false)
                        .hasShadowBg(true)
                        .asCustom(LocationPopup(requireContext()))
                        .show()
                }
            }

            btnList -> {
                hideHistory()
                startActivity(StationsActivity::class.java)
            }

            btnClearHistory -> {
                MMKV.defaultMMKV().remove("SEARCH_HISTORY")
                // After the history is removed, an empty key lists all loaded stations instead of
                // the placeholder.
                getStationsByKey("")
            }
            tvDistance -> {
                // Lets the user pick a navigation app for the station saved by setDetail.
                XPopup.Builder(context)
                    .asBottomList("", arrayOf("去往高德地图","去往百度地图")) { position, _ ->
                        if (position == 0){
                            // If no installed app handles the route scheme, startActivity throws
                            // ActivityNotFoundException; the store page is then opened only when
                            // some app can resolve it.
                            try {
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                // The name is URL-encoded because it may hold spaces or reserved
                                // characters; the coordinates are those saved by setDetail.
                                intent.data =
                                    Uri.parse("androidamap://route/plan/?dlat=$stationLat&dlon=$stationLng&dname=${Uri.encode(stationName)}&dev=0&t=0")
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                toast("您尚未安装高德地图")
                                val uri = Uri.parse("market://details?id=com.autonavi.minimap")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                if (intent.resolveActivity(requireContext().packageManager) != null) {
                                    startActivity(intent)
                                }
                            }
                        }else if (position == 1){
                            try {
                                val intent = Intent(Intent.ACTION_VIEW)
                                // The origin is left to the app's own current position; the
                                // destination joins the encoded name and the coordinates.
                                intent.data = Uri.parse("baidumap://map/direction?origin=我的位置&destination=name:${Uri.encode(stationName)}|latlng:$stationLat,$stationLng&mode=driving")
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                toast("您尚未安装百度地图")
                                val uri = Uri.parse("market://details?id=com.baidu.BaiduMap")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                if (intent.resolveActivity(requireContext().packageManager) != null) {
                                    startActivity(intent)
                                }
                            }
                        }
                    }
                    .show()
            }
        }
    }

    private fun initMap() {
        // Every later map call depends on this assignment; the marker listener routes taps to
        // onMarkerClick.
        aMap = mapView?.map
        aMap?.addOnMarkerClickListener(this)
        aMap?.uiSettings?.logoBottomMargin = -100
        aMap?.uiSettings?.isZoomControlsEnabled = false//删除缩放按钮
        // Centres on the default point so the map has a sensible view before any fix or station
        // data arrives.
        aMap?.moveCamera(
            CameraUpdateFactory.changeLatLng(
                LatLng(
                    defaultLat,
                    defaultLng
                )
            )
        )//默认地址

        //设置样式
        val style = CustomMapStyleOptions()
        style.isEnable = true
        // Style bytes come from the assets; a read that throws IOException leaves the value null.
        style.styleData = getAssetsStyle("style.data")
        style.styleExtraData = getAssetsStyle("style_extra.data")
        aMap?.setCustomMapStyle(style)

        // Tapping the map closes the search panel and the keyboard.
        aMap?.setOnMapClickListener {
            hideHistory()
        }
    }

    /**
     * Reads a whole asset with one read into an array sized by available(); returns null when
     * opening throws IOException, and closes the stream in finally either way.
     */
    private fun getAssetsStyle(name: String): ByteArray? {
        var bytes: ByteArray? = null
        var inputStream: InputStream? = null
        try {
            inputStream = context?.assets?.open(name)
            bytes = ByteArray(inputStream?.available()!!)
            inputStream.read(bytes)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return bytes
    }

    private fun queryStations(
        latitude: Double,
        longitude: Double
    ) {
        // Called with the fix, or with the default point after refusal or a failed fix; the answer
        // arrives in onSucceed.
        EasyHttp.post(this)
            .api(
                StationsApi().apply {
                    setLatitude(latitude)
                    setLongitude(longitude)
                }
            ).request(object : HttpCallback<StationsApi.Result>(this) {

                override fun onSucceed(result: StationsApi.Result?) {
                    // Each answer replaces the stations the search list and the markers are made
                    // from.
                    stations.clear()
                    stationMarkers.clear()
                    // Passing true keeps the my-location layer while every station marker is
                    // removed.
                    aMap?.clear(true)
                    result?.stationList?.let { stations.addAll(it) }
                    result?.stationList!!.forEach { station ->
                        addStationMarker(station!!)
                    }
                }
            })
    }

    /**
     * Counts fast (DC) and slow (AC) connectors over all piles, skipping null entries; piles with
     * 2/1 and 3/0 give labels 快5 and 慢1.
     */
    internal fun addStationMarker(station: StationsApi.Station) {
        var countDC = 0
        var countAC = 0
        if (station.pileInfoList.isNotEmpty()) {
            station.pileInfoList.forEach { item ->
                if (item != null) {
                    countDC += item.countDC
                    countAC += item.countAC
                }
            }
        }

        val markerOptions = MarkerOptions()
        // The icon's centre, not its bottom edge, sits on the station coordinate.
        markerOptions.anchor(0.5f, 0.5f)
        // Each frame covering the current time sets an icon priced as electricity plus service
        // fee, summed with BigDecimal; with overlapping frames the last one wins, and with none no
        // icon is set on these options.
        station.chargingTimeList.forEach {
            if (isPartOf(it)) {
                val price = BigDecimal(it.elePrice).add(BigDecimal(it.serPrice)).toString()
                markerOptions.icon(
                    bitmapDescriptor(
                        price,
                        "快$countDC",
                        "慢$countAC"
                    )
                )
            }
        }

        markerOptions.position(LatLng(station.latitude, station.longitude))
        val marker = aMap?.addMarker(markerOptions)
        // The station id is kept as the title so onMarkerClick can map a marker back to its
        // station.
        marker?.title = station.stationId.toString()
        stationMarkers.add(markerOptions)
    }

    // 判断当前时间是否在范围内
    private fun isPartOf(timeFrame: StationsApi.ChargingTime): Boolean {
        // 获取当前时间的分钟数
        val calendar = Calendar.getInstance()
        // Minutes since midnight, 0 to 1439; 14:30 gives 870.
        val currentMinutes = calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]
        // A frame that wraps past midnight (start later than end) matches from its start or up
        // to its end.
        val start = getMinNum(timeFrame.startTime!!)
        val end = getMinNum(timeFrame.endTime!!)
        // For 22:00-06:00, start is 1320 and end 360: 23:00 (1380) and 05:00 (300) match, 12:00
        // (720) does not.
        if (start > end) return currentMinutes >= start || currentMinutes <= end
        // In a normal frame both ends are inclusive: 08:00-22:00 matches minutes 480 through 1320.
        return if (currentMinutes < start) {
            false
        } else if (currentMinutes > end) { //在终止时间之后
            false
        } else {
            //在时间区间内
            true
        }
    }

    /**
     * Turns "H:MM" text into minutes, "08:30" giving 510; parts after the second are ignored, and
     * fewer than two parts or non-digit text throw.
     */
    private fun getMinNum(time: String): Int {
        val arr = time.split(":")
        val hour = arr[0].trim().toInt()
        val min = arr[1].trim().toInt()
        return hour * 60 + min
    }

    private fun bitmapDescriptor(
        price: String,
        dcCount: String,
        acCount: String
    ): BitmapDescriptor {
        // A fresh view is inflated on each call, filled with price and counts, and rendered into
        // the marker icon.
        val view = View.inflate(context, R.layout.marker_station, null)
        val tvPrice = view.findViewById<TextView>(R.id.tv_marker_price)
        tvPrice.text = price
        val tvDc = view.findViewById<TextView>(R.id.tv_marker_dc)
        tvDc.text = dcCount
        val tvAc = view.findViewById<TextView>(R.id.tv_marker_ac)
        tvAc.text = acCount
        return BitmapDescriptorFactory.fromView(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The map view receives the saved state once the host activity exists, and must be created
        // before the resume, pause and save calls below.
        mapView?.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Replaces initView's colour with white and dark icons, using statusView as the bar's
        // placeholder.
        ImmersionBar.with(this)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .statusBarView(statusView)
            .init()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView?.onDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // The title holds the station id written in addStationMarker; returning true marks the tap
        // as handled so the map skips its own marker behaviour.
        setDetail(marker!!.title!!.toInt(), marker.position)
        return true
    }

    /**
     * Sets up the location dot, then makes this fragment the location source; turning on
     * my-location makes the map call activate, which starts the fix.
     */
    private fun getMyLocation() {
        // 设置定位蓝点的Style
        val myLocationStyle = MyLocationStyle()
        // 定位蓝点展示模式
        myLocationStyle.myLocationType(5)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_me_location))
        // Colour 0 is fully transparent, hiding the accuracy circle's border and fill.
        myLocationStyle.strokeColor(0)
        myLocationStyle.radiusFillColor(0)
        aMap?.myLocationStyle = myLocationStyle

        // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap?.isMyLocationEnabled = true
        // 设置定位监听
        aMap?.setLocationSource(this)
        // 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false
        aMap?.isMyLocationEnabled = true
    }

    /**
     * 定位结果回调
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        // The loading dialog closes on every outcome. Only errorCode 0 counts as success; any
        // other code or a null result loads stations around the default point and leaves
        // myPosition unchanged.
        hideDialog()
        if (amapLocation != null) {
            if (amapLocation.errorCode == 0) {
                //定位成功回调信息，设置相关消息
                locationChangedListener?.onLocationChanged(amapLocation)
                myPosition = LatLng(amapLocation.latitude, amapLocation.longitude)
                // These replace the defaults written in initData.
                MMKV.defaultMMKV().encode("user_lat", amapLocation.latitude)
                MMKV.defaultMMKV().encode("user_lng", amapLocation.longitude)
                queryStations(amapLocation.latitude, amapLocation.longitude)
                // The camera follows the fix; the station query runs before this without waiting
                // for it.
                aMap?.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                        LatLng(
                            amapLocation.latitude,
                            amapLocation.longitude
                        )
                    )
                )//移动到定位
            } else {
                queryStations(defaultLat, defaultLng)
            }
        } else {
            queryStations(defaultLat, defaultLng)
        }
    }

    /**
     * 激活定位
     */
    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener?) {
        // Creates a new client on every activation and asks for a single fresh fix with the cache
        // off, so one result reaches onLocationChanged per activation.
        locationChangedListener = onLocationChangedListener
        locationClient = AMapLocationClient(context)
        locationClient?.setLocationListener(this)
        // 设置定位参数
        val option = AMapLocationClientOption()
        option.isOnceLocation = true
        // 设置是否获取最近的定位结果
        option.isOnceLocationLatest = true
        option.isNeedAddress = true
        // 设置是否开启定位缓存机制
        option.isLocationCacheEnable = false
        // 设置定位参数
        locationClient?.setLocationOption(option)
        // 启动定位
        locationClient?.startLocation()
    }

    /**
     * 停止定位
     */
    override fun deactivate() {
        // Stops and releases the client made in activate.
        if (locationClient != null) {
            locationClient?.stopLocation()
            locationClient?.onDestroy()
        }
    }

    /**
     * History is JSON of Station items appended in selection order; reversing puts the newest
     * first. With nothing stored a single placeholder with id 0 is shown, which onItemClick
     * ignores.
     */
    private fun getHistory() {
        val list = mutableListOf<Station>()
        val historyJson = MMKV.defaultMMKV().decodeString("SEARCH_HISTORY", "")
        if (historyJson != null && historyJson.isNotEmpty()) {
            list.addAll(
                GsonFactory.getSingletonGson().fromJson<List<Station>>(
                    historyJson,
                    object : TypeToken<List<Station>>() {}.type
                )
            )
        } else {
            list.add(Station(0.0, 0.0, 0, "暂无历史记录"))
        }
        list.reverse()
        adapter?.setData(list)
    }

    /**
     * Builds list items from loaded stations: every non-null station for an empty key, else those
     * whose name contains the key as a case-sensitive substring. No match gives an empty list, not
     * the placeholder.
     */
    private fun getStationsByKey(key: String) {
        val list = mutableListOf<Station>()
        stations.forEach {
            if (it != null && key.isEmpty()) {
                list.add(
                    Station(
                        latitude = it.latitude,
                        longitude = it.longitude,
                        stationId = it.stationId,
                        stationName = it.stationName
                    )
                )
            } else {
                if (it?.stationName != null && it.stationName.contains(key)) {
                    list.add(
                        Station(
                            latitude = it.latitude,
                            longitude = it.longitude,
                            stationId = it.stationId,
                            stationName = it.stationName
                        )
                    )
                }
            }
        }
        adapter?.setData(list)
    }

    private fun hideHistory() {
        // Acts only while the panel is visible, so repeated calls from map taps and buttons
        // neither replay the animation nor touch the keyboard again.
        if (llHistory?.isVisible == true) {
            llHistory?.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.window_ios_out)
            )
            llHistory?.isVisible = false
            KeyboardUtils.hideSoftInput(requireView())
        }
    }

    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
        val item = adapter?.getItem(position)!!
        // The "no history" placeholder (id 0) is no station to show or remember.
        if (item.stationId == 0) return
        // The card opens only if the id is among the currently loaded stations; a history entry
        // from another area is then ignored by setDetail.
        setDetail(item.stationId, LatLng(item.latitude, item.longitude))
        val list = mutableListOf<Station?>()
        val mmkv = MMKV.defaultMMKV()
        val historyJson = mmkv.decodeString("SEARCH_HISTORY", "")
        if (historyJson != null && historyJson.isNotEmpty()) {
            list.addAll(
                GsonFactory.getSingletonGson().fromJson<List<Station>>(
                    historyJson,
                    object : TypeToken<List<Station>>() {}.type
                )
            )
        }
        // A station already stored is not added again, so it keeps its first position and its
        // place in the reversed history does not move up.
        if (list.count { it?.stationId == item.stationId } == 0) list.add(item)
        mmkv.encode("SEARCH_HISTORY", GsonFactory.getSingletonGson().toJson(list))
        // Clearing the text fires afterTextChanged, which refills the list with all loaded
        // stations.
        etKey?.setText("")
        etKey?.clearFocus()
    }

    private fun setDetail(stationId: Int, location: LatLng) {
        // Nothing happens unless the id is in stations; the camera follows the given location, not
        // the station's own coordinates.
        val station = stations.firstOrNull { it != null && stationId == it.stationId } ?: return
        hideHistory()
        llStationDetail?.startAnimation(
            AnimationUtils.loadAnimation(
                context, R.anim.window_scale_in
            )
        )
        aMap?.moveCamera(CameraUpdateFactory.changeLatLng(location))//移动到位置
        // The second move keeps the new centre and only zooms in to level 18.
        aMap?.moveCamera(CameraUpdateFactory.zoomTo(18f))//放大
        ratingBar?.rating = station.commentStar.toFloat()
        this.stationId = station.stationId
        llStationDetail?.visibility = View.VISIBLE
        tvTitle?.text = station.stationName
        tvOpenTime?.text = "营业时间 ${station.openTimeStart}-${station.openTimeEnd}"
        // If no location fix was ever made, the distance is measured from the default point the
        // stations were loaded around.
        val distance = AMapUtils.calculateLineDistance(
            myPosition ?: LatLng(defaultLat, defaultLng), LatLng(
                station.latitude, station.longitude
            )
        ).roundToInt()
        // In kilometres to one decimal place: 1999 m shows "2.0km" and 850 m "0.9km".
        tvDistance?.text = "%.1f".format(distance / 1000.0) + "km"
        // With no frame covering the current minute, no price is shown, not even the last station's.
        tvKilowattHour?.text = ""
        // As with the marker icon, the last frame covering the current time sets the price.
        station.chargingTimeList.forEach {
            if (isPartOf(it)) {
                val price = BigDecimal(it.elePrice).add(BigDecimal(it.serPrice)).toString()
                tvKilowattHour?.text = "¥$price"
            }
        }
        // Adds the counts with a V suffix to the DC and AC totals used by the marker, skipping
        // null piles.
        var countDC = 0
        var countDCV = 0
        var countAC = 0
        var countACV = 0
        station.pileInfoList.forEach { item ->
            if (item != null) {
                countDC += item.countDC
                countDCV += item.countDCV
                countAC += item.countAC
                countACV += item.countACV
            }
        }

        // Saved as text because onClick passes them on to the detail activity.
        dcCount = countDC.toString()
        dcCountV = countDCV.toString()
        acCount = countAC.toString()
        acCountV = countACV.toString()

        tvCountDc?.text = countDC.toString()
        // Shown as "/n" after the first count of each kind.
        tvCountDcv?.text = "/$countDCV"
        tvCountAc?.text = countAC.toString()
        tvCountAcv?.text = "/$countACV"
        // Saved for the navigation choices in onClick.
        stationName = station.stationName
        stationLat = station.latitude
        stationLng = station.longitude
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_station_map
    }

    /**
     * Explains location use before the system dialog. Reject stores -1 so later starts load the
     * default area without asking, then loads stations now; agree hands over to
     * requestLocationPermission. Both buttons close the popup.
     */
    inner class LocationPopup(context: Context) : BottomPopupView(context) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_location
        }

        override fun onCreate() {
            super.onCreate()
            val btnReject = findViewById<TextView>(R.id.btn_location_popup_reject)
            btnReject.setOnClickListener {
                MMKV.defaultMMKV().encode("REQUEST_LOCATION_PERMISSION", -1)
                queryStations(defaultLat, defaultLng)
                dismiss()
            }
            val btnAgree = findViewById<TextView>(R.id.btn_location_popup_agree)
            btnAgree.setOnClickListener {
                // The permission request is started from the fragment, so its result still arrives
                // after the popup is dismissed.
                requestLocationPermission()
                dismiss()
            }
        }
    }
}
