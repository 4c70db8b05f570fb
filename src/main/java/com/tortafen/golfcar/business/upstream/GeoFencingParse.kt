/*
 * Top-level geofencing payload holding a type and a list of FeaturesBean entries, each null when
 * absent.
 */
package com.tortafen.golfcar.business.upstream

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class GeoFencingParse(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("features")
    val features: List<FeaturesBean>? = null
)
