/*
 * Describes a login by phone and security code: chained setters collect the phone, code and
 * identifyId before the request is sent, and getApi names the endpoint. Result is the Parcelable
 * pair of status integers that the reply is read into.
 */
package com.dordatec.charge.http.api

import android.os.Parcel
import android.os.Parcelable
import com.hjq.http.config.IRequestApi

class SecurityCodeLoginApi : IRequestApi {
    override fun getApi(): String {
        return "/login_by_securityCode.ChDee"
    }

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

        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt()
        )

        /**
         * Zero means the parcel carries no file descriptors or other special objects.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(SuccStat)
            parcel.writeInt(FailReason)
        }
    }

    private var userPhone: String? = null

    private var securityCode: String? = null

    private var identifyId: String? = null

    fun setUserPhone(userPhone: String?): SecurityCodeLoginApi {
        this.userPhone = userPhone
        return this
    }

    fun setSecurityCode(securityCode: String?): SecurityCodeLoginApi {
        this.securityCode = securityCode
        return this
    }

    /**
     * Returns this like the other setters, so one chain can set all three fields; passing null
     * clears a value that was set earlier.
     */
    fun setIdentifyId(identifyId: String?): SecurityCodeLoginApi {
        this.identifyId = identifyId
        return this
    }

}
