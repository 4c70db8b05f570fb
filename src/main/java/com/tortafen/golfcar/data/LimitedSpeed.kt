/*
 * Wraps a speed limit that Gson maps from the JSON key limited_speed.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

data class LimitedSpeed(
    @SerializedName("limited_speed")
    val limitedSpeed: Int
)
