/*
 * Describes the order-detail query: getApi gives the path, setOrderId stores the single order id
 * the request holds, and OrderDetail models the reply's status codes, amounts, pile, station and
 * usage fields.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class OrderDetailApi : IRequestApi {

    override fun getApi(): String {
        return "/query_order_detail.ChDee"
    }

    data class OrderDetail(
        val FailReason: Int, val SuccStat: Int, val eleM: String, val location: String,
        val orderId: String, val pileSn: String, val serM: String, val stationName: String,
        val toM: String, val usedPower: String, val usedTime: String, val stationId: Int
    )

    private var orderId: String? = null

    fun setOrderId(orderId: String?): OrderDetailApi {
        this.orderId = orderId
        return this
    }

}
