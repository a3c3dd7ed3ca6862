/*
 * An immutable station record holding coordinates, a numeric id and a name, compared by all four
 * fields.
 */
package com.dordatec.charge.other

data class Station(
    val latitude: Double,
    val longitude: Double,
    val stationId: Int,
    val stationName: String
)
