/*
 * Describes the request that asks for a security code for a phone number: the single setter stores
 * the phone and getApi names the endpoint. Result carries the reply's status pair across Parcel
 * boundaries.
 */
package com.dordatec.charge.http.api

import android.os.Parcel
import android.os.Parcelable
import com.hjq.http.config.IRequestApi

class SecurityCodeApi : IRequestApi {
    override fun getApi(): String {
        return "/get_securityCode.ChDee"
    }
    private var userPhone: String? = null

    data class Result(
        val SuccStat: Int,
        val FailReason: Int
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                return Result(parcel)
            }

            override fun newArray(size: Int): Array<Result?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads two ints by position: the first becomes SuccStat and the second FailReason, which
         * matches the write order in writeToParcel.
         */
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


    fun setUserPhone(userPhone: String?): SecurityCodeApi {
        this.userPhone = userPhone
        return this
    }
}
