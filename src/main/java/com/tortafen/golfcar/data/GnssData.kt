/*
 * Holds one GNSS fix parsed by Gson, where @SerializedName maps JSON keys such as vel and pos_qual
 * onto these properties.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

data class GnssData(
    @SerializedName("latitude")
    val latitude: Double?,
    @SerializedName("longitude")
    val longitude: Double?,
    @SerializedName("heading")
    val heading: Double?,
    @SerializedName("vel")
    val velocity: Double?,
    @SerializedName("pos_qual")
    val positionQuality: Int?,
)
