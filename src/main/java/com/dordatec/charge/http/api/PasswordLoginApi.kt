/*
 * Describes the phone-and-password login request: chained setters store the phone, password and
 * identify id, and getApi gives the login path. LoginResult holds two integer codes, status and
 * reason, and can be written to and read from a Parcel.
 */
package com.dordatec.charge.http.api

import android.os.Parcel
import android.os.Parcelable
import com.hjq.http.config.IRequestApi

class PasswordLoginApi : IRequestApi {
    private var userPhone: String? = null
    private var password: String? = null
    private var identifyId: String? = null

    fun setUserPhone(userPhone: String?): PasswordLoginApi {
        this.userPhone = userPhone
        return this
    }

    fun setPassword(password: String?): PasswordLoginApi {
        this.password = password
        return this
    }

    fun setIdentifyId(identifyId: String?): PasswordLoginApi {
        this.identifyId = identifyId
        return this
    }

    override fun getApi(): String {
        return "/user_login.ChDee"
    }

    data class LoginResult(val SuccStat: Int, val FailReason: Int) : Parcelable {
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

        /**
         * createFromParcel reads the two ints in the order writeToParcel wrote them, SuccStat then
         * FailReason; changing the order on only one side would swap the codes.
         */
        companion object CREATOR : Parcelable.Creator<LoginResult> {
            override fun createFromParcel(parcel: Parcel): LoginResult {
                return LoginResult(parcel.readInt(), parcel.readInt())
            }

            /**
             * Returns an array of the requested size filled with nulls.
             */
            override fun newArray(size: Int): Array<LoginResult?> {
                return arrayOfNulls(size)
            }
        }

    }
}
