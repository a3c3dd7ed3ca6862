/*
 * Describes a summary request for one phone; SummaryInfo mirrors the reply, with a count and three
 * Double totals beside the status codes.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class UserSummaryInfoApi : IRequestApi {
    private var userPhone: String? = null
    override fun getApi(): String {
        return "/query_sumInfo.ChDee"
    }
    /**
     * Returns this so the call can be chained.
     */
    fun setUserPhone(phone: String?): UserSummaryInfoApi {
        this.userPhone = phone
        return this
    }

    data class SummaryInfo(
        val FailReason: Int,
        val SuccStat: Int,
        val count: Int,
        val toMSum: Double,
        val usedPowerSum: Double,
        val usedTimeSum: Double
    )
}
