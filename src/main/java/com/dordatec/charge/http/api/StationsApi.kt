/*
 * Describes a request for a page of charging stations near a coordinate. Chained setters fill the
 * location and paging fields, getApi supplies the endpoint path, and the nested data classes give
 * the shape of the reply.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class StationsApi : IRequestApi {

    /**
     * All four fields start null and stay null until their setter runs. Each setter returns this,
     * so calls chain, as in StationsApi().setPage(1).setRows(20).
     */
    private var longitude: Double? = null
    private var latitude: Double? = null
    private var page: Int? = null
    private var rows: Int? = null

    fun setLongitude(longitude: Double?): StationsApi {
        this.longitude = longitude
        return this
    }

    fun setLatitude(latitude: Double?): StationsApi {
        this.latitude = latitude
        return this
    }

    fun setPage(page: Int?): StationsApi {
        this.page = page
        return this
    }

    fun setRows(rows: Int?): StationsApi {
        this.rows = rows
        return this
    }

    override fun getApi(): String {
        return "/query_stations.ChDee"
    }

    /**
     * stationList is nullable, so code reading a Result must handle null as well as an empty list.
     */
    data class Result(
        val stationList: List<Station>?
    )

    data class Station(
        val commentCount: Int,
        val commentStar: Int,
        val latitude: Double,
        val longitude: Double,
        val openTimeEnd: String,
        val openTimeStart: String,
        val operator: String,
        val pileInfoList: List<PileInfo>,
        val chargingTimeList: List<ChargingTime>,
        val stationId: Int,
        val stationLocation: String,
        val stationName: String,
        val stationType: Int,
        val vacantLockCount: Int
    )

    data class PileInfo(
        val countAC: Int,
        val countACV: Int,
        val countDC: Int,
        val countDCV: Int
    )

    /**
     * All four fields are nullable strings, so prices and times need null checks and parsing
     * before use.
     */
    data class ChargingTime(
        val elePrice: String?,
        val endTime: String?,
        val serPrice: String?,
        val startTime: String?
    )
}
