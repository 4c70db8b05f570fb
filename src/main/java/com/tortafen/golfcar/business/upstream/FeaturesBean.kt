/*
 * Models one feature entry with type, geometry and properties; every field defaults to null, so
 * absent keys still decode.
 */
package com.tortafen.golfcar.business.upstream

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class FeaturesBean(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("geometry")
    val geometry: GeometryBean? = null,
    @SerializedName("properties")
    val properties: PropertiesBean? = null
)
