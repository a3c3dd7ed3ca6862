/*
 * Names the token endpoint through getApi and holds operator id and secret values that no setter
 * changes; Token exposes token for reading only.
 */
package com.dordatec.charge.http.api

import com.hjq.http.config.IRequestApi

class TokenApi : IRequestApi {

    override fun getApi(): String {
        return "/query_token.ChDee"
    }

    private var OperatorID = "YOUR_OPERATOR_ID"
    private var OperatorSecret = "YOUR_OPERATOR_SECRET"

    class Token {
        private var FailReason: String? = null
        private var SuccStat: String? = null
        var token: String? = null
            private set
    }
}
