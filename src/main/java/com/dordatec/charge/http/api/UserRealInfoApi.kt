/*
 * Describes a real-info request that carries no parameters; Result holds only the reply's two
 * status codes.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class UserRealInfoApi : IRequestApi {

    override fun getApi(): String {
        return "/query_user_real_info.ChDee"
    }

    data class Result(
        val FailReason: Int,
        val SuccStat: Int
    )
}
