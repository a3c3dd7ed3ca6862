/*
 * Describes the in-app recharge request: chained setters store the phone, amount and pay type, all
 * as strings, and Result carries the reply's status, reason and a data string.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

/**
 * 充值API
 */
class RechargeApi : IRequestApi {

    override fun getApi(): String {
        return "/recharge_forApp.ChDee"
    }

    /**
     * Every reply field is nullable, so callers must handle a missing status, reason or data
     * value.
     */
    data class Result(
        val FailReason: Int?,
        val SuccStat: Int?,
        val data: String?,
    )

    private var userPhone: String? = null

    private var money: String? = null

    private var payType: String? = null

    fun setUserPhone(userPhone: String?): RechargeApi {
        this.userPhone = userPhone
        return this
    }

    fun setMoney(money: String?): RechargeApi {
        this.money = money
        return this
    }

    fun setPayType(payType: String?): RechargeApi {
        this.payType = payType
        return this
    }

}
