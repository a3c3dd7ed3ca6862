/*
 * Describes a paged request for a user's consumption records: getApi gives the endpoint path, and
 * chained setters store phone, page and rows, each null until set. In the ConsumptionInfo reply
 * only consumeList is nullable, and each Consume holds its amount and time as strings.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class UserConsumptionInfoApi : IRequestApi {

    override fun getApi(): String {
        return "/query_consumption_detail.ChDee"
    }

    private var userPhone: String? = null

    private var page: Int? = null

    private var rows: Int? = null

    fun setUserPhone(userPhone: String?): UserConsumptionInfoApi {
        this.userPhone = userPhone
        return this
    }

    fun setPage(page: Int?): UserConsumptionInfoApi {
        this.page = page
        return this
    }

    fun setRows(rows: Int?): UserConsumptionInfoApi {
        this.rows = rows
        return this
    }

    /**
     * 请求后返回数据
     */
    data class ConsumptionInfo(val FailReason: Int, val SuccStat: Int, val balance: String, val consumeList: List<Consume>?)

    data class Consume(val consumType: String, val money: String, val payTime: String, val payType: String)
}
