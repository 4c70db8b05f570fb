/*
 * Gson-mapped record of a connected device where path and deviceName are required, while
 * driverName and deviceCheck may stay null.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

class ConnectedDevice(
    @SerializedName("driverName")
    var driverName: String? = null,
    @SerializedName("path")
    val path: String,
    @SerializedName("deviceName")
    val deviceName: String,
    @SerializedName("deviceCheck")
    var deviceCheck: Boolean? = null
)
