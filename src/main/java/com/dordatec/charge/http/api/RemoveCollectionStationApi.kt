/*
 * Describes the request that removes a collected station: getApi gives the endpoint path, chained
 * setters store the phone and station id, and CollectionResult models the reply's two integer
 * status fields.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class RemoveCollectionStationApi : IRequestApi {
    override fun getApi(): String {
        return "/remove_collected_station.ChDee"
    }

    data class CollectionResult(
        val FailReason: Int,
        val SuccStat: Int
    )

    private var userPhone: String? = null

    private var stationId: Int? = null

    fun setUserPhone(userPhone: String?): RemoveCollectionStationApi {
        this.userPhone = userPhone
        return this
    }

    fun setStationId(stationId: Int?): RemoveCollectionStationApi {
        this.stationId = stationId
        return this
    }
}
