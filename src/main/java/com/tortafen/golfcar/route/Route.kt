/*
 * Holds one route's name, id, bus stops and nested number lists for kotlinx.serialization.
 */
package com.tortafen.golfcar.route

import kotlinx.serialization.Serializable

/**
 * Only type has a default, so every other field must appear when decoding.
 */
@Serializable
data class Route(
    val type: Int? = null,
    val routeName: String,
    val routeId: Int,
    val busStopList: List<BusStop>,
    val route_array: List<List<Double>>
)
