/*
 * Serializable upload body whose fields map to upper-case JSON keys; each field is nullable with a
 * null default, so any of them may be left unset.
 */
package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateCanDataJsonPost(
    @SerialName("DATA_TYPE")
    var dataType: Int? = null,
    @SerialName("DEVICEID")
    var deviceId: String? = null,
    @SerialName("EPOCH")
    var epoch: Long? = null,
    @SerialName("GPS")
    var gps: List<GpsBean>? = null,
)
