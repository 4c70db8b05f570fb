/*
 * Holds one vehicle telemetry reading for kotlinx.serialization, mapping upstream keys such as
 * EPOCH and EngineRPM onto Kotlin properties.
 */
package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The properties are nullable but have no defaults, so with default Json settings each key must be
 * present, though its value may be null.
 */
@Serializable
data class Obd2Bean(
    @SerialName("EPOCH")
    val epoch: Int?,
    @SerialName("EngineCoolantTemp")
    val engineCoolantTemp: Int?,
    @SerialName("EngineRPM")
    val engineRPM: Int?,
    @SerialName("VehicleSpeed")
    val vehicleSpeed: Int?,
    @SerialName("OxygenSensor")
    val oxygenSensor: Double?,
    @SerialName("ShortTermFuelTrim")
    val shortTermFuelTrim: Double?,
    @SerialName("MassAirFlowPressureSensor")
    val massAirFlowPressureSensor: Double?,
    @SerialName("Odometer")
    val odometer: Int?,
)
