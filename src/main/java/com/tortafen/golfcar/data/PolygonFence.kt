/*
 * Pairs an S2Polygon area with a required id and an optional name, alarm, remark and speed limit.
 */
package com.tortafen.golfcar.data

import com.google.common.geometry.S2Polygon

data class PolygonFence(
    val id: String,
    val polygon: S2Polygon,
    val name: String?,
    val alarmType: Int?,
    val alarmMsg: String?,
    val remark: String?,
    val limitedSpeed: Int?
)
