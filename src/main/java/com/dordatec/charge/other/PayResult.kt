package com.dordatec.charge.other

/**
 *    desc   : 支付结果: the status of the payment's answer map; resultStatus "9000" means paid.
 */
class PayResult(rawResult: Map<String, String>?) {

    /**
     * Null when the map is null or has no resultStatus entry.
     */
    val resultStatus: String? = rawResult?.get("resultStatus")
}
