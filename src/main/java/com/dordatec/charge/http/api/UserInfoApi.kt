/*
 * Describes a user-info request for the com.hjq.http library: its endpoint path, the phone to
 * query, and data classes shaped like the reply.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class UserInfoApi : IRequestApi {
    private var userPhone: String? = null
    override fun getApi(): String {
        return "/query_userInfo.ChDee"
    }
    /**
     * Returns this, so the phone can be set in a chain right after construction.
     */
    fun setUserPhone(phone: String?): UserInfoApi {
        this.userPhone = phone
        return this
    }
    data class User(
        val decryptPassword: String,
        val lastLoginTime: String,
        val realNameId: Int,
        val registerDate: String,
        val userId: Int,
        val userPhone: String,
        val userPwd: String
    )

    data class UserInfo(
        val FailReason: Int,
        val SuccStat: Int,
        val user: User
    )
}
