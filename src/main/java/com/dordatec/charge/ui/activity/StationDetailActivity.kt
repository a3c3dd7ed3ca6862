/*
 * Shows one charging station's details and comments, and lets the user favourite the station, open
 * pile lists, open period prices, start a scan charge or navigate there in a map app. initData
 * reads the station id and the DC/AC pile counts from the launching intent and the user phone from
 * MMKV, then sends the detail and comment requests; each response fills its own views when it
 * arrives. The detail response is cached in station so that later taps on period price and on the
 * map choices can use its price slots and coordinates. isCollected starts from the detail response
 * and flips only after a successful add or remove request, so it decides which request the next
 * tap on the favourite button sends.
 */
package com.dordatec.charge.ui.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.lxj.xpopup.XPopup
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.app.AppConfig
import com.dordatec.charge.http.api.CollectionStationApi
import com.dordatec.charge.http.api.RemoveCollectionStationApi
import com.dordatec.charge.http.api.StationCommentsApi
import com.dordatec.charge.http.api.StationDetailApi
import com.dordatec.charge.http.api.StationGunsApi
import com.dordatec.charge.ui.adapter.StationCommentAdapter
import com.dordatec.charge.ui.adapter.StationPileAdapter
import com.tencent.mmkv.MMKV
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator
import java.math.BigDecimal
import java.util.Calendar
import kotlin.math.roundToInt
import per.wsj.library.AndRatingBar

/**
 * Layout and view lookups come from AppActivity: getLayoutId supplies the layout, then initView
 * and initData run on it, and clicks on registered views arrive in onClick.
 */
class StationDetailActivity : AppActivity() {

    /**
     * Each view is looked up on first access, so none may be read before the layout from
     * getLayoutId is set.
     */
    private val rvComments by lazy { findViewById<RecyclerView>(R.id.rv_station_detail_comments) }
    private val btnPeriodPrice by lazy { findViewById<TextView>(R.id.btn_station_detail_period_price) }
    private val tvName by lazy { findViewById<TextView>(R.id.tv_station_detail_name) }
    private val tvDistance by lazy { findViewById<TextView>(R.id.tv_station_detail_distance) }
    private val tvLocation by lazy { findViewById<TextView>(R.id.tv_station_detail_location) }
    private val tvOpenHours by lazy { findViewById<TextView>(R.id.tv_station_detail_open_hours) }
    private val tvOperator by lazy { findViewById<TextView>(R.id.tv_station_detail_operator) }
    private val banner by lazy { findViewById<Banner<String, BannerImageAdapter<String>>>(R.id.banner_station_detail) }
    private val btnCollection: ImageView by lazy { findViewById(R.id.btn_station_detail_collection) }
    private val btnBack: ImageView by lazy { findViewById(R.id.btn_station_detail_back) }
    private val rlComment by lazy { findViewById<RelativeLayout>(R.id.rl_station_detail_comments) }
    private val llCommentEmpty by lazy { findViewById<LinearLayout>(R.id.ll_station_detail_comment_empty) }
    private val tvCommentsHint by lazy { findViewById<TextView>(R.id.tv_station_detail_comments_hint) }
    private val tvKilowatt by lazy { findViewById<TextView>(R.id.tv_charging_kilowatt_hour) }
    private val tvCurrent by lazy { findViewById<TextView>(R.id.tv_station_detail_current) }
    private val btnMoreComment by lazy { findViewById<LinearLayout>(R.id.btn_station_detail_more_comment) }
    private val btnStartCharge by lazy { findViewById<TextView>(R.id.btn_station_detail_start_charge) }
    private val tvCountDc by lazy { findViewById<TextView>(R.id.tv_station_detail_dc_count) }
    private val tvCountDcv by lazy { findViewById<TextView>(R.id.tv_station_detail_dcv_count) }
    private val tvCountDcIdle by lazy { findViewById<TextView>(R.id.tv_station_detail_dcv_count_) }
    private val tvDCPower by lazy { findViewById<TextView>(R.id.tv_station_detail_dc_power) }
    private val tvCountAc by lazy { findViewById<TextView>(R.id.tv_station_detail_ac_count) }
    private val tvCountAcv by lazy { findViewById<TextView>(R.id.tv_station_detail_acv_count) }
    private val tvCountAcIdle by lazy { findViewById<TextView>(R.id.tv_station_detail_acv_count_) }
    private val tvACPower by lazy { findViewById<TextView>(R.id.tv_station_detail_ac_power) }
    private val btnDC by lazy { findViewById<LinearLayout>(R.id.ll_station_detail_dc) }
    private val btnAC by lazy { findViewById<LinearLayout>(R.id.ll_station_detail_ac) }
    private val divider by lazy { findViewById<View>(R.id.divider_station_detail) }
    private val ratingBar by lazy { findViewById<AndRatingBar>(R.id.rb_station_detail) }

    /**
     * Stays 0 if the launching intent carries no stationId extra, and that 0 is then sent in every
     * request.
     */
    private var stationId = 0
    private var pilesAdapter: StationPileAdapter? = null
    private var commentsAdapter: StationCommentAdapter? = null
    private var station: StationDetailApi.StationDetail? = null
    /**
     * Starts empty, and queryStationGuns replaces it only when a non-empty status list comes back.
     */
    private var piles: List<StationGunsApi.StationGun.Pile> = ArrayList()
    private var comments: List<StationCommentsApi.StationComment.Comment> = ArrayList()
    /**
     * These four start as "-" and are replaced in initData; setDetail later shows them as they
     * arrived and hides a pile section when its value is the text "0".
     */
    private var dcCount = "-"
    private var dcCountV = "-"
    private var acCount = "-"
    private var acCountV = "-"
    private var isCollected = false

    private var userPhone: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_station_detail
    }

    override fun initView() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.c_ff2d5cc2)
            .fitsSystemWindows(true)
            .init()
        // openDialog is a base-class method whose effect is not shown here.
        openDialog(true)
        pilesAdapter = StationPileAdapter(this)
        commentsAdapter = StationCommentAdapter(this)
        rvComments?.adapter = commentsAdapter

        // Registers these views with this activity's onClick, which tells them apart by reference.
        setOnClickListener(
            btnBack, btnPeriodPrice, btnCollection, btnMoreComment,
            btnStartCharge, btnDC, btnAC, tvDistance
        )
    }

    override fun initData() {
        // The adapters start on empty lists so they have data before any response arrives.
        commentsAdapter?.setData(comments)
        pilesAdapter?.setData(piles)

        stationId = intent.getIntExtra("stationId", 0)
        // The launching activity must supply all four count extras, because a missing one makes
        // the not-null assertion throw and the screen fails to start.
        dcCount = intent.getStringExtra("dcCount")!!
        dcCountV = intent.getStringExtra("dcCountV")!!
        acCount = intent.getStringExtra("acCount")!!
        acCountV = intent.getStringExtra("acCountV")!!
        // A phone never stored reads as null and is sent as an empty string.
        userPhone = MMKV.defaultMMKV().decodeString("user_phone") ?: ""
        if (userPhone.isEmpty()) {
            userPhone = "";
        }
        // The two requests run independently, so their callbacks may arrive in either order; each
        // one touches only its own views and fields.
        queryStationDetail()
        queryStationComments()
    }

    override fun onClick(v: View) {
        // The DC and AC sections open the same pile list screen, and only the type extra ("dc" or
        // "ac") differs.
        if (v === btnDC) {
            var intent = Intent(this, MorePileActivity::class.java)
            intent.putExtra("stationId", stationId)
            intent.putExtra("type", "dc")
            startActivity(intent)
        } else if (v === btnAC) {
            var intent = Intent(this, MorePileActivity::class.java)
            intent.putExtra("stationId", stationId)
            intent.putExtra("type", "ac")
            startActivity(intent)
        } else if (v === btnPeriodPrice) {
            val periodPrice = Intent(this@StationDetailActivity, PeriodPriceActivity::class.java)
            // Passes the price slots from the cached detail; before the detail has loaded, station
            // is null and the extra is null.
            periodPrice.putParcelableArrayListExtra("chargeTime", station?.chargingTime)
            startActivity(periodPrice)
        } else if (v === btnCollection) {
            // The request sent follows the current state, and the state changes only when the
            // server reports success.
            if (isCollected) {
                removeCollectionStation()
            } else {
                collectionStation()
            }
        } else if (v === btnMoreComment) {
            var intent = Intent(this, MoreCommentActivity::class.java)
            intent.putExtra("stationId", stationId)
            startActivity(intent)
        } else if (v === btnBack) {
            finish()
        } else if (v === btnStartCharge) {
            // The charge button does not pass the station to the scan screen.
            startActivity(ScanChargeActivity::class.java)
        } else if (v === tvDistance) {
            // Tapping the distance text offers two navigation apps in a bottom list; position 0
            // launches the Amap route scheme and position 1 launches the Baidu Maps direction
            // scheme.
            XPopup.Builder(this).asBottomList(
                "", arrayOf(
                    "去往高德地图",
                    "去往百度地图"
                )
            ) { position, text ->
                when (position) {
                    0 -> {
                        try {
                            val intent = Intent()
                            intent.action = "android.intent.action.VIEW"
                            intent.addCategory("android.intent.category.DEFAULT")
                            // The station name is URL encoded; before the detail loads the fields
                            // print as "null".
                            intent.data =
                                Uri.parse("androidamap://route/plan/?dlat=${station?.latitude}&dlon=${station?.longitude}&dname=${Uri.encode(station?.stationName)}&dev=0&t=0")
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            toast("您尚未安装高德地图")
                            val url = Uri.parse("market://details?id=com.autonavi.minimap")
                            val marketIntent = Intent(Intent.ACTION_VIEW, url)
                            if (marketIntent.resolveActivity(packageManager) != null) {
                                startActivity(marketIntent)
                            }
                        }
                    }

                    1 -> {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data =
                                Uri.parse("baidumap://map/direction?origin=我的位置&destination=name:${Uri.encode(station?.stationName)}|latlng:${station?.latitude},${station?.longitude}&mode=driving")
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            toast("您尚未安装百度地图")
                            val url = Uri.parse("market://details?id=com.baidu.BaiduMap")
                            val marketIntent = Intent(Intent.ACTION_VIEW, url)
                            if (marketIntent.resolveActivity(packageManager) != null) {
                                startActivity(marketIntent)
                            }
                        }

                    }

                    else -> {}
                }
            }.show()
        }
    }

    private fun queryStationDetail() {
        EasyHttp.post(this)
            .api(
                StationDetailApi().apply {
                    setStationId(this@StationDetailActivity.stationId)
                    setUserPhone(this@StationDetailActivity.userPhone)
                }
            )
            .request(object : HttpCallback<StationDetailApi.StationDetail?>(this) {
                // A null body counts as failure and leaves station unset, so the price and
                // navigation actions keep working with null fields.
                override fun onSucceed(result: StationDetailApi.StationDetail?) {
                    if (result != null) {
                        station = result
                        setDetail(result)
                    } else {
                        toast("获取充电站详情失败")
                    }
                }

            })
    }

    fun setDetail(station: StationDetailApi.StationDetail) {
        // The user position is read from the values stored under these MMKV keys; if they were
        // never written, MMKV returns its default value.
        var myLat = MMKV.defaultMMKV().decodeDouble("user_lat")
        var myLng = MMKV.defaultMMKV().decodeDouble("user_lng")
        var myCoordinate = LatLng(myLat, myLng)
        isCollected = station.ifCollected
        tvName?.text = station.stationName
        tvLocation?.text = station.stationLocation
        tvOpenHours?.text = "营业时间 ${station.openTimeStart}-${station.openTimeEnd}"
        tvOperator?.text = station.operator
        // Straight-line distance between the two points in metres, rounded to a whole metre before
        // it is turned into kilometres.
        val distance =
            AMapUtils.calculateLineDistance(myCoordinate, LatLng(station.latitude, station.longitude))
                .roundToInt()
        // In kilometres to one decimal place. Example: 1999 m gives "2.0km" and 850 m gives "0.9km".
        tvDistance?.text = "${"%.1f".format(distance / 1000.0)}km"

        // When there are no pictures the banner is hidden; otherwise each picture path is joined
        // to the image host from AppConfig with a slash and loaded with Glide.
        if (station.picList.isNotEmpty()) {
            // Ties the banner's autoplay to this activity's lifecycle.
            banner?.addBannerLifecycleObserver(this)
            banner?.setIndicator(CircleIndicator(this))
            banner?.setAdapter(object : BannerImageAdapter<String>(station.picList) {
                override fun onBindView(
                    holder: BannerImageHolder, data: String?, position: Int, size: Int
                ) {
                    // FIT_XY stretches every image to the banner's size and ignores its aspect
                    // ratio.
                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                    Glide.with(this@StationDetailActivity).load("${AppConfig.getHostImgUrl()}/${data}")
                        .into(holder.imageView)
                }
            })
        } else {
            banner?.visibility = View.GONE
        }
        // Only the collected icon is set here; when the station is not collected, the button keeps
        // the icon from the layout.
        if (station.ifCollected) {
            btnCollection?.setImageResource(R.drawable.ic_collectioned)
        }
        // chargingTime must not be null and none of its entries may be null, because the not-null
        // assertions throw on either.
        for (chargingTime in station.chargingTime!!) {
            if (isPartOf(chargingTime!!)) {
                // The price shown is the energy price plus the service price for the slot that
                // contains the current time.
                tvKilowatt?.text =
                    "\u00a5" + BigDecimal(chargingTime.elePrice).add(BigDecimal(chargingTime.serPrice))
                tvCurrent?.text =
                    "当前时段：(" + chargingTime.startTime + "-" + chargingTime.endTime + ")"
            }
        }

        // Either type's count being "0" hides its section and the divider; for example, acCount
        // "0" with dcCount "4" leaves only the DC section.
        if (acCount == "0") {
            btnAC?.visibility = View.GONE
            divider?.visibility = View.GONE
        }
        if (dcCount == "0") {
            btnDC?.visibility = View.GONE
            divider?.visibility = View.GONE
        }
        // The counts come from the launching intent, not from the detail response, and the slash
        // joins each count to its second value.
        tvCountAc?.text = acCount
        tvCountAcv?.text = "/" + acCountV
        tvCountDc?.text = dcCount
        tvCountDcv?.text = "/" + dcCountV
        tvCountDcIdle?.text = "空闲" + dcCount

        tvCountAcIdle?.text = "空闲" + acCount
        // The station's average star rating is converted to Float for the rating bar.
        ratingBar?.setRating(station.commentStar.toFloat())
    }

    private fun collectionStation() {
        EasyHttp.post(this)
            .api(
                CollectionStationApi().apply {
                    setStationId(this@StationDetailActivity.stationId)
                    setUserPhone(this@StationDetailActivity.userPhone)
                }
            )
            .request(object : HttpCallback<CollectionStationApi.CollectionResult?>(this) {
                override fun onSucceed(result: CollectionStationApi.CollectionResult?) {
                    if (result == null) {
                        toast("站点收藏失败")
                        return
                    }
                    // A SuccStat of 0 means success; any other value, like a null body, only shows
                    // the failure toast and leaves isCollected unchanged.
                    if (result.SuccStat == 0) {
                        isCollected = true
                        btnCollection?.setImageResource(R.drawable.ic_collectioned)
                        toast("站点收藏成功")
                        return
                    }
                    toast("站点收藏失败")
                }
            })
    }

    private fun removeCollectionStation() {
        EasyHttp.post(this)
            .api(
                RemoveCollectionStationApi().apply {
                    setStationId(this@StationDetailActivity.stationId)
                    setUserPhone(this@StationDetailActivity.userPhone)
                }
            )
            .request(object : HttpCallback<RemoveCollectionStationApi.CollectionResult?>(this) {
                override fun onSucceed(result: RemoveCollectionStationApi.CollectionResult?) {
                    if (result == null) {
                        toast("移除收藏站点失败")
                        return
                    }
                    // On success the state and icon go back to not collected, so the next tap
                    // sends an add request.
                    if (result.SuccStat == 0) {
                        isCollected = false
                        btnCollection?.setImageResource(R.drawable.ic_collection)
                        toast("移除站点收藏成功")
                        return
                    }
                    toast("移除收藏站点失败")
                }
            })
    }

    private fun queryStationGuns() {
        EasyHttp.post(this)
            .api(StationGunsApi().apply {
                setStationId(this@StationDetailActivity.stationId)
                setPage(1)
                setRows(6)
            })
            .request(object : HttpCallback<StationGunsApi.StationGun?>(this) {
                override fun onSucceed(result: StationGunsApi.StationGun?) {
                    if (result == null || result.SuccStat == null || result.SuccStat != 0 || result.statusList?.size!! <= 0) {
                        toast("充电枪数据为空")
                        return
                    }
                    piles = result.statusList
                    pilesAdapter?.setData(getGunsByType("DC"))
                }
            })
    }

    /**
     * Asks for page 1 with three rows, so this screen shows at most the first page, and the full
     * list is on MoreCommentActivity.
     */
    private fun queryStationComments() {
        EasyHttp.post(this)
            .api(
                StationCommentsApi().apply {
                    setStationId(this@StationDetailActivity.stationId)
                    setPage(1)
                    setRows(3)
                }
            )
            .request(object : HttpCallback<StationCommentsApi.StationComment?>(this) {
                override fun onSucceed(result: StationCommentsApi.StationComment?) {
                    // A null body, a missing or non-zero SuccStat, or an empty list all give the
                    // empty state: the "more" button is hidden, the empty view is shown and the
                    // count is 0.
                    if (result == null || result.SuccStat == null || result.SuccStat != 0 || result.commentsList?.size!! <= 0) {
                        btnMoreComment?.visibility = View.GONE
                        llCommentEmpty?.visibility = View.VISIBLE
                        tvCommentsHint?.text = "评论(0)"
                        return
                    }
                    comments = result.commentsList
                    // The count is the size of the page returned, not the station's total; with
                    // three rows requested it shows at most 3 if the server honours the row limit.
                    tvCommentsHint?.text = "评论(${comments.size})"
                    llCommentEmpty?.visibility = View.GONE
                    btnMoreComment?.visibility = View.VISIBLE
                    commentsAdapter?.setData(comments)

                }
            })
    }

    fun getGunsByType(type: String): List<StationGunsApi.StationGun.Pile?> {
        val filterList = mutableListOf<StationGunsApi.StationGun.Pile>()
        for (pile in piles) {
            if (pile?.pileType == type) {
                filterList.add(pile)
            }
        }
        return filterList
    }

    /**
     * Decides whether the current local time falls in a price slot by comparing minutes since
     * midnight.
     */
    private fun isPartOf(timeFrame: StationDetailApi.ChargingTime): Boolean {
        val now = Calendar.getInstance()
        // For example, 13:05 gives 13 * 60 + 5 = 785.
        val nowMin = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
        // Both bounds are inclusive, so at a boundary minute such as 12:00 with slots 08:00-12:00
        // and 12:00-18:00, both slots match; setDetail keeps the later one in list order. A slot
        // that wraps past midnight, such as 22:00-06:00, matches from its start or up to its end.
        val start = getMinNum(timeFrame.startTime)
        val end = getMinNum(timeFrame.endTime)
        // Example: for the slot 08:00-12:00, start is 480 and end is 720, so 785 is outside it;
        // for 22:00-06:00, start 1320 is greater than end 360, so 785 fails both wrap tests too.
        return nowMin >= start && nowMin <= end || start > end && (nowMin >= start || nowMin <= end)
    }

    // "HH:mm" to minutes since midnight
    private fun getMinNum(time: String): Int {
        // Needs a colon. For example, "08:30" gives 8 * 60 + 30 = 510; text without a colon throws
        // an index exception, and non-digit parts throw NumberFormatException.
        val split = time.split(":")
        return split[0].trim().toInt() * 60 + split[1].trim().toInt()
    }
}
