/*
 * Per-component health codes stored as nullable Shorts that default to null, so a component
 * missing from the payload stays null rather than becoming zero.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

data class DeviceHealth(
    @SerializedName("lidar")
    val lidar: Short? = null,
    @SerializedName("camera")
    val camera: Short? = null,
    @SerializedName("radar")
    val radar: Short? = null,
    @SerializedName("deviceTire")
    val deviceTire: Short? = null,
    @SerializedName("deviceBattery")
    val deviceBattery: Short? = null,
    @SerializedName("device5G")
    val device5G: Short? = null,
    @SerializedName("deviceCarlock")
    val deviceCarlock: Short? = null
)
