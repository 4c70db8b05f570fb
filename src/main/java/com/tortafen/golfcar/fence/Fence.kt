/*
 * Pairs a fence id with its S2 polygon boundary, plus an optional name and alarm type.
 */
package com.tortafen.golfcar.fence

import com.google.common.geometry.S2Polygon

data class Fence(
    val id: String,
    val polygon: S2Polygon,
    val name: String?,
    val alarmType: Int?
)
