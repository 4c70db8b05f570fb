/*
 * Route choice with an id, a name and stops; defaultHole falls back to 0 when omitted.
 */
package com.tortafen.golfcar.route

data class RouteOption(
    val routeId: Int,
    val routeName: String,
    val defaultHole: Int = 0,
    val stopList: List<SelectStop>
)
