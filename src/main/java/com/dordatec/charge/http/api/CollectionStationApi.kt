/*
 * Describes a request that marks a station as collected for a user. The phone and station id are
 * set through setters that return this same object, and getApi gives the path.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class CollectionStationApi : IRequestApi {

    data class CollectionResult(val FailReason: Int, val SuccStat: Int)


    private var userPhone: String? = null
    private var stationId: Int? = null

    fun setUserPhone(userPhone: String?): CollectionStationApi {
        this.userPhone = userPhone
        return this
    }

    fun setStationId(stationId: Int?): CollectionStationApi {
        this.stationId = stationId
        return this
    }

    override fun getApi(): String {
        return "/collect_station.ChDee"
    }

}
