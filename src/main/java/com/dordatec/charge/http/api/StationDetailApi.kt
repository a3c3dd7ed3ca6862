/*
 * Describes the station-detail request. getApi supplies the endpoint path, and the chained setters
 * fill in the station id and user phone. StationDetail gives the shape of the reply, whose
 * chargingTime entries are Parcelable.
 */
package com.dordatec.charge.http.api

import android.os.Parcelable
import com.hjq.http.config.IRequestApi
import kotlinx.parcelize.Parcelize
import java.util.ArrayList

class StationDetailApi : IRequestApi {

    override fun getApi(): String {
        return "/query_station_byId.ChDee"
    }
    private var stationId: Int? = null
    private var userPhone: String? = null

    /**
     * Returns this so that setters can be chained, and a null argument is stored unchanged.
     */
    fun setStationId(stationId: Int?): StationDetailApi {
        this.stationId = stationId
        return this
    }

    fun setUserPhone(userPhone: String?): StationDetailApi {
        this.userPhone = userPhone
        return this
    }

    /**
     * chargingTime is nullable, so callers must check it before listing price periods; picList is
     * non-null.
     */
    data class StationDetail(
        val FailReason: Int,
        val SuccStat: Int,
        val chargingTime: ArrayList<ChargingTime>?,
        val commentStar: Int,
        val gunCount: Int,
        val ifCollected: Boolean,
        val latitude: Double,
        val longitude: Double,
        val openTimeEnd: String,
        val openTimeStart: String,
        val operator: String,
        val picList: List<String>,
        val stationLocation: String,
        val stationName: String
    )

    /**
     * Parcelize generates the Parcelable code, so each price period can be put into a Bundle or
     * Intent.
     */
    @Parcelize
    data class ChargingTime(
        val elePrice: String,
        val endTime: String,
        val serPrice: String,
        val startTime: String
    ) : Parcelable
}
