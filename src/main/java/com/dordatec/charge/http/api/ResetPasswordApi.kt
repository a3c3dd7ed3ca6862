/*
 * Describes a password reset request: chained setters store the phone, new password and security
 * code on the object, and getApi gives the endpoint path. Result holds the reply's two status
 * integers and is Parcelable, so it can be passed in a Bundle or Intent.
 */
package com.dordatec.charge.http.api

import android.os.Parcel
import android.os.Parcelable
import com.hjq.http.config.IRequestApi

class ResetPasswordApi : IRequestApi {
    override fun getApi(): String {
        return "/reset_password.ChDee"
    }

    private var userPhone: String? = null

    private var password: String? = null

    private var securityCode: String? = null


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

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes SuccStat before FailReason; the Parcel constructor reads them back in this same
         * order, so changing only one side would swap the two values.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(SuccStat)
            parcel.writeInt(FailReason)
        }
    }

    fun setUserPhone(userPhone: String?): ResetPasswordApi {
        this.userPhone = userPhone
        return this
    }

    fun setPassword(password: String?): ResetPasswordApi {
        this.password = password
        return this
    }

    fun setSecurityCode(securityCode: String?): ResetPasswordApi {
        this.securityCode = securityCode
        return this
    }
}
