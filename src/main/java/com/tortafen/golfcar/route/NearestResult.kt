/*
 * Bundles a route id and name, a stop with its index, and a Float distance.
 */
package com.tortafen.golfcar.route

data class NearestResult(
    val routeId: Int,
    val routeName: String,
    val busStopIndex: Int,
    val busStop: BusStop,
    val distance: Float
)
