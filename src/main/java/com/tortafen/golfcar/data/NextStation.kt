/*
 * Carries the next station string that Gson maps from the key next_station.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

data class NextStation(
    @SerializedName("next_station")
    val nextStation: String
)
