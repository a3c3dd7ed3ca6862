/*
 * Describes a stop-charging request: getApi gives the endpoint path, and each setter stores the
 * phone, connector id or order id and returns this instance so calls can be chained. Result
 * declares all three reply fields non-null and carries an orderId.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class StopChargeApi : IRequestApi {
    override fun getApi(): String {
        return "/query_stop_charge.ChDee"
    }

    private var userPhone: String? = null

    private var connectorId: String? = null

    private var orderId: String? = null

    fun setUserPhone(userPhone: String?): StopChargeApi {
        this.userPhone = userPhone
        return this
    }

    fun setConnectorId(connectorId: String?): StopChargeApi {
        this.connectorId = connectorId
        return this
    }

    fun setOrderId(orderId: String?): StopChargeApi {
        this.orderId = orderId
        return this
    }

    data class Result(val FailReason: Int, val SuccStat: Int, val orderId: String)
}
