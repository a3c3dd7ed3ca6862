package com.dordatec.charge.other

/**
 *    desc   : 支付结果: the payment's answer map read by its keys; resultStatus "9000" means paid.
 */
class PayResult(rawResult: Map<String, String>?) {

    val resultStatus: String? = rawResult?.get("resultStatus")

    val result: String? = rawResult?.get("result")

    val memo: String? = rawResult?.get("memo")
}
