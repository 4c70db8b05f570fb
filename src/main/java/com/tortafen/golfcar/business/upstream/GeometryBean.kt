package com.tortafen.golfcar.business.upstream

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * GeoJSON Polygon geometry: coordinates are rings of [lng, lat] points.
 */
@Serializable
data class GeometryBean(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("coordinates")
    val coordinates: List<List<List<Double>>>? = null
)
