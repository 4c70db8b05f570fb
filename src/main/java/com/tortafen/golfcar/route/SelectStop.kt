/*
 * Pairs a stop's index with its name; RouteOption holds a list of these in stopList.
 */
package com.tortafen.golfcar.route

data class SelectStop(
    val stopIndex: Int,
    val stopName: String
)
