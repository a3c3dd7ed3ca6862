/*
 * Describes one request that adds a comment on a station. The caller fills in the phone, station
 * id, star rating, text and commit time through setters that each return this same object, so
 * calls can be chained. getApi gives the path the request goes to, and Result models the reply's
 * success and failure codes.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

/**
 * 添加评价
 */
class AddCommentApi : IRequestApi {
    data class Result(val FailReason: Int?, val SuccStat: Int?)


    /**
     * Every field starts as null and stays null until its setter is called.
     */
    private var commitTime: String? = null
    private var userPhone: String? = null
    private var stationId: Int? = null
    private var star: Int? = null
    private var content: String? = null

    fun setUserPhone(userPhone: String?): AddCommentApi {
        this.userPhone = userPhone
        return this
    }
    fun setStationId(stationId: Int?): AddCommentApi {
        this.stationId = stationId
        return this
    }

    fun setStar(star: Int?): AddCommentApi{
        this.star=star;
        return this
    }
    fun setContent(content: String?): AddCommentApi{
        this.content = content
        return this
    }

    fun setCommitTime(commitTime: String?): AddCommentApi{
        this.commitTime = commitTime
        return this
    }

    override fun getApi(): String {
        return "/add_comment.ChDee"
    }

}
