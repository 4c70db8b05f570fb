/*
 * Holds one vehicle status record that Gson maps from snake_case JSON keys onto camelCase
 * properties; any key absent from the payload leaves its field null.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

/**
 * The keys must match the sender exactly, for example autoButton reads "auto_botton" and
 * estopButton reads "estop_botton". Speed, brake pressure and steering parse as Double, the rest
 * as Int or Boolean.
 */
data class VehicleState(
    @SerializedName("drive_mode")
    val driveMode: Int?     = null,
    @SerializedName("acc_pedal")
    val accPedal: Int?      = null,
    @SerializedName("speed")
    val speed: Double?      = null,
    @SerializedName("gear")
    val gear: Int?          = null,
    @SerializedName("brake_press")
    val brakePress: Double? = null,
    @SerializedName("steering")
    val steering: Double?   = null,
    @SerializedName("auto_botton")
    val autoButton: Int?    = null,
    @SerializedName("id")
    val id: Int?            = null,
    @SerializedName("estop_botton")
    val estopButton: Int?   = null,
    @SerializedName("error_code")
    val errorCode: Int?     = null,
    @SerializedName("tire_pressure")
    val tirePressure: Int?  = null,
    @SerializedName("power_percent")
    val powerPercent: Int?  = null,
    @SerializedName("switch_driving")
    val switchDriving: Boolean? = null,
)
