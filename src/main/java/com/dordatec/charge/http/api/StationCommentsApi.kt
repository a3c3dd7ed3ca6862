/*
 * Describes a paged request for a station's comments: chained setters store the station id, page
 * and rows, and getApi names the endpoint. StationComment models the reply as its status fields
 * plus a list of Comment entries.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class StationCommentsApi : IRequestApi {
    override fun getApi(): String {
        return "/query_station_comments.ChDee"
    }

    /**
     * All fields are nullable, so readers must null-check them, including commentsList and every
     * field of each Comment.
     */
    data class StationComment(
        val FailReason: Int?,
        val SuccStat: Int?,
        val commentsList: List<Comment>?
    ) {
        data class Comment(
            val commentTime: String?,
            val content: String?,
            val star: String?,
            val userName: String?
        )
    }

    private var stationId: Int? = null

    private var page: Int? = null

    private var rows: Int? = null

    fun setStationId(stationId: Int?): StationCommentsApi {
        this.stationId = stationId
        return this
    }

    fun setPage(page: Int?): StationCommentsApi {
        this.page = page
        return this
    }

    fun setRows(rows: Int?): StationCommentsApi {
        this.rows = rows
        return this
    }

}
