/*
 * Holds a latitude, longitude and heading, each defaulting to 0.0.
 */
package com.tortafen.golfcar.data

data class PositionInfo(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val heading: Double = 0.0,
)
