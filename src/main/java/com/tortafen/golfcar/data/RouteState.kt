/*
 * Immutable route snapshot; defaults mean no route is selected and no upcoming stop is known.
 */
package com.tortafen.golfcar.data

import com.tortafen.golfcar.route.BusStop

/**
 * Each field is optional, so callers can build it with only the values they have.
 */
data class RouteState(
    val hasRoute: Boolean = false,
    val selectedRouteName: String? = null,
    val selectedRouteId: String? = null,
    val nextBusStop: BusStop? = null
)
