/*
 * Holds one JSON record decoded with kotlinx.serialization, exposing its upper-case keys as Kotlin
 * properties.
 */
package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property reads the key named in its SerialName; every type is nullable, so a key sent as
 * null decodes to null instead of failing.
 */
@Serializable
data class BmsBean(
    @SerialName("EPOCH") val epoch: Int?,
    @SerialName("FW_VER") val fwVer: String?,
    @SerialName("VB") val vb: Float?,
    @SerialName("IB") val ib: Float?,
    @SerialName("CIDR") val cidr: String?,
    @SerialName("SOC") val soc: Int?,
    @SerialName("T_AVG") val avgTemperature: Int?,
    @SerialName("CompressCount") val compressCount: Int?,
    @SerialName("CompressCountSUM") val compressCountSum: Int?,
    @SerialName("SOH") val soh: Int?,
)
