/*
 * Serializable record holding four nullable integer fields.
 */
package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * curA has no SerialName, so its serialized key is the property name itself.
 */
@Serializable
data class AutoPilotBean(
    @SerialName("EPOCH") val epoch:Int?,
    @SerialName("Status") val status:Int?,
    val curA:Int?,
    @SerialName("VA") val va:Int?
)
