/*
 * Three nullable stop names; copy() and value equality come from the data class.
 */
package com.tortafen.golfcar.data

data class RouteStopInfo(
    val currentStop: String?,
    val nextStop: String?,
    val destination: String?
)
