/*
 * Describes a request for a user's collected stations. getApi gives the endpoint path. Each setter
 * stores one value and returns the same instance, so a caller can chain setUserPhone, setPage and
 * setRows in any order before sending, and any value never set stays null. Result gives the
 * expected reply shape, with every field nullable so absent data reads as null.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class StationsCollectedApi : IRequestApi {

    override fun getApi(): String {
        return "/query_collected_stations.ChDee"
    }

    private var userPhone: String? = null

    private var page: Int? = null

    private var rows: Int? = null

    fun setUserPhone(userPhone: String?): StationsCollectedApi {
        this.userPhone = userPhone
        return this
    }

    fun setPage(page: Int?): StationsCollectedApi {
        this.page = page
        return this
    }

    fun setRows(rows: Int?): StationsCollectedApi {
        this.rows = rows
        return this
    }

    /**
     * 成功返回数据
     */
    data class Result(val FailReason: Int?, val SuccStat: Int?, val stationList: List<Station>?) {
        data class Station(
            val commentCount: Int?,
            val commentStar: Int?,
            val countAC: Int?,
            val countDC: Int?,
            val countV: Int?,
            val latitude: Double?,
            val longitude: Double?,
            val openTimeEnd: String?,
            val openTimeStart: String?,
            val operator: String?,
            val stationId: String?,
            val stationLocation: String?,
            val stationName: String?,
            val stationType: Int?,
        )
    }
}
