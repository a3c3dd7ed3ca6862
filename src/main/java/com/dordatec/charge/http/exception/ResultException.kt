/*
 * An HttpException that also carries a non-null payload, so a handler catching it can read the
 * data behind the failure.
 */
package com.dordatec.charge.http.exception

import com.hjq.http.exception.HttpException

class ResultException : HttpException {
    val data: Any

    constructor(message: String?, data: Any) : super(message) {
        this.data = data
    }

    constructor(message: String?, cause: Throwable?, data: Any) : super(message, cause) {
        this.data = data
    }
}
