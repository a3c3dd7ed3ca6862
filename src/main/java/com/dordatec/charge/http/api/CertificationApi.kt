/*
 * Describes a real-name verification request. The phone, real name and ID number are set through
 * setters that return this same object for chaining, and getApi gives the request path.
 */
package com.dordatec.charge.http.api

import android.os.Parcelable
import com.hjq.http.config.IRequestApi
import kotlinx.parcelize.Parcelize

class CertificationApi : IRequestApi {

    @Parcelize
    data class Result(val SuccStat: Int, val FailReason: String) : Parcelable


    private var userPhone: String? = null
    private var userRealName: String? = null
    private var userIdNo: String? = null

    fun setUserPhone(phone: String?): CertificationApi {
        userPhone = phone
        return this
    }

    fun setUserRealName(userRealName: String?): CertificationApi {
        this.userRealName = userRealName
        return this
    }

    fun setUserIdNo(userIdNo: String?): CertificationApi {
        this.userIdNo = userIdNo
        return this
    }

    override fun getApi(): String {
        return "/real_name_auth.ChDee"
    }

}
