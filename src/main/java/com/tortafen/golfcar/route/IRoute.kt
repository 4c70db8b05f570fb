/*
 * Pairs a route name with a nested list of Double values.
 */
package com.tortafen.golfcar.route

data class IRoute(
    val route_name: String,
    val route_array: List<List<Double>>
)
