/*
 * Serializable stop record: name, latitude and longitude, three optional integer ids defaulting to
 * null, remark and category.
 */
package com.tortafen.golfcar.route

import kotlinx.serialization.Serializable

@Serializable
data class BusStop(
    val name: String,
    val lat: Double,
    val lon: Double,
    val stopId: Int? = null,
    val refId: Int? = null,
    val categoryId: Int? = null,
    val remark: String,
    val category: String
)
