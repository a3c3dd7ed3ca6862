/*
 * Describes the request that starts a charge: the caller chains setters for the phone, connector
 * id, bmsV and station id, and getApi supplies the endpoint path. The reply maps to Result, whose
 * SuccStat and FailReason survive a Parcel round trip because the write and read orders match.
 */
package com.dordatec.charge.http.api

import android.os.Parcel
import android.os.Parcelable
import com.hjq.http.config.IRequestApi

class StartChargeApi : IRequestApi {
    override fun getApi(): String {
        return "/query_start_charge.ChDee"
    }

    data class Result(
        val SuccStat: Int,
        val FailReason: Int
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                return Result(parcel)
            }

            /**
             * Returns an array of the given size with every slot null, for the framework to fill.
             */
            override fun newArray(size: Int): Array<Result?> {
                return arrayOfNulls(size)
            }
        }

        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(SuccStat)
            parcel.writeInt(FailReason)
        }
    }

    private var userPhone: String? = null

    private var connectorId: String? = null

    private var bmsV: String? = null

    /**
     * Unlike connectorId and bmsV, stationId is an Int, so null here means it has not been set.
     */
    private var stationId: Int? = null

    fun setUserPhone(userPhone: String?): StartChargeApi {
        this.userPhone = userPhone
        return this
    }

    fun setConnectorId(connectorId: String?): StartChargeApi {
        this.connectorId = connectorId
        return this
    }

    fun setBmsV(bmsV: String?): StartChargeApi {
        this.bmsV = bmsV
        return this
    }

    fun setStationId(stationId: Int?): StartChargeApi {
        this.stationId = stationId
        return this
    }

}
