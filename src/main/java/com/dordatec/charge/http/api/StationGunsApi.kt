/*
 * Describes a paged gun-status request for one station. getApi gives the endpoint path, and the
 * chained setters fill in the station id, page and row count. StationGun models the reply as a
 * list of piles, each holding its own guns.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class StationGunsApi : IRequestApi {

    override fun getApi(): String {
        return "/query_gun_status.ChDee"
    }

    private var stationId: Int? = null
    private var page: Int? = null
    private var rows: Int? = null

    /**
     * Each setter returns this for chaining, and any value left unset stays null.
     */
    fun setStationId(stationId: Int?): StationGunsApi {
        this.stationId = stationId
        return this
    }

    fun setPage(page: Int?): StationGunsApi {
        this.page = page
        return this
    }

    fun setRows(rows: Int?): StationGunsApi {
        this.rows = rows
        return this
    }

    data class StationGun(
        val FailReason: Int?,
        val SuccStat: Int?,
        val statusList: List<Pile>?
    ) {
        data class Pile(
            val gunCount: String?,
            val gunStatusList: List<Gun>?,
            val pileSn: String?,
            val pileType: String?
        ) {
            /**
             * soc, curr and volt are held as strings, so callers must parse them before doing any
             * numeric work.
             */
            data class Gun(
                val connectorId: String?,
                val gunNum: Int?,
                val gunStatus: String?,
                val soc: String?,
                val curr: String?,
                val volt: String
            )
        }
    }
}
