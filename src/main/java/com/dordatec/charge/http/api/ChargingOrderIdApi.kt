/*
 * Describes a request, keyed only by the user's phone, that asks for the user's current charging
 * order; Result carries that orderId along with success and failure codes.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

/**
 * 是否充电中
 */
class ChargingOrderIdApi: IRequestApi {
    data class Result(val FailReason: Int, val SuccStat: Int, val orderId: String)

    private var userPhone: String? = null

    fun setUserPhone(phone: String?): ChargingOrderIdApi {
        userPhone = phone
        return this
    }

    override fun getApi(): String {
        return "/query_charging_orderId.ChDee"
    }

}
