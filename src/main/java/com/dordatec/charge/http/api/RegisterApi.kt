/*
 * Describes account registration: chained setters store the phone, password, identify id and
 * security code, and getApi gives the register path. Result holds two integer codes, status and
 * reason, and can be written to and read from a Parcel.
 */
package com.dordatec.charge.http.api

import android.os.Parcel
import android.os.Parcelable
import com.hjq.http.config.IRequestApi

class RegisterApi : IRequestApi {
    private var userPhone: String? = null
    private var password: String? = null
    private var identifyId: String? = null
    private var securityCode: String? = null

    fun setUserPhone(userPhone: String?): RegisterApi {
        this.userPhone = userPhone
        return this
    }

    fun setPassword(password: String?): RegisterApi {
        this.password = password
        return this
    }

    fun setIdentifyId(identifyId: String?): RegisterApi {
        this.identifyId = identifyId
        return this
    }

    fun setSecurityCode(securityCode: String?): RegisterApi {
        this.securityCode = securityCode
        return this
    }

    override fun getApi(): String {
        return "/user_register.ChDee"
    }

    /**
     * The parcel layout is two ints, SuccStat then FailReason, and createFromParcel must read them
     * in that same order.
     */
    data class Result(val SuccStat: Int, val FailReason: Int) : Parcelable {
        /**
         * Returns 0 because the object holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(SuccStat)
            dest.writeInt(FailReason)
        }

        companion object CREATOR : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                return Result(parcel.readInt(), parcel.readInt())
            }

            /**
             * Returns an array of the requested size filled with nulls.
             */
            override fun newArray(size: Int): Array<Result?> {
                return arrayOfNulls(size)
            }
        }

    }
}
