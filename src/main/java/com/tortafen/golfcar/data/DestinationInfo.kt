/*
 * Trip progress read from snake_case JSON keys, where every field is nullable.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

data class DestinationInfo(
    @SerializedName("left_distance")
    val leftDistance: Double?,
    @SerializedName("remaining_time")
    val remainingTime: Double?,
    @SerializedName("arrived")
    val arrived: Boolean?
)
