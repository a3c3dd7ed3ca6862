/*
 * Describes a request for the progress of one charging order, chosen by orderId through a
 * chainable setter; getApi gives the path.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

/**
 * 查询充电进度
 */
class ChargingStatusApi : IRequestApi {
    /**
     * Every reply field is nullable, so a reply that leaves any of them out still fits this type.
     * Money and power totals are Doubles, while voltage, current and soc are kept as strings.
     */
    data class Result(
        val FailReason: Int?,
        val SuccStat: Int?,
        val allElePrice: List<String>?,
        val chargeDetail: List<ChargeDetail>?,
        val current: String?,
        val eleMoney: Double?,
        val orderId: String?,
        val serMoney: Double?,
        val soc: String?,
        val sumPeriod: Int?,
        val totalMoney: Double?,
        val usedPower: Double?,
        val usedTime: String?,
        val voltage: String?
    ) {
        /**
         * Per-detail prices and amounts are kept as strings.
         */
        data class ChargeDetail(
            val detailEleMoney: String?,
            val detailPower: String?,
            val detailSerMoney: String?,
            val elePrice: String?,
            val serPrice: String?
        )
    }

    private var orderId: String? = null

    fun setOrderId(orderId: String?): ChargingStatusApi {
        this.orderId = orderId
        return this
    }

    override fun getApi(): String {
        return "/query_charging_status.ChDee"
    }
}
