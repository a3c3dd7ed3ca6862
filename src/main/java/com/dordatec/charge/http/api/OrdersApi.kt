/*
 * Describes the query that lists a user's orders by phone, one page at a time: chained setters
 * store the phone, page and rows, and the reply wraps a list of Order summaries.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class OrdersApi : IRequestApi {

    override fun getApi(): String {
        return "/query_order_byUserPhone.ChDee"
    }

    /**
     * orderList is nullable, so callers must check it for null before iterating.
     */
    data class Orders(val orderList: List<Order>?)

    data class Order(
        val orderId: String, val orderStatus: String, val startTime: String,
        val stationName: String, val toM: String
    )

    private var userPhone: String? = null

    private var page: Int? = null

    private var rows: Int? = null

    fun setUserPhone(userPhone: String?): OrdersApi {
        this.userPhone = userPhone
        return this
    }

    fun setPage(page: Int?): OrdersApi {
        this.page = page
        return this
    }

    fun setRows(rows: Int?): OrdersApi {
        this.rows = rows
        return this
    }

}
