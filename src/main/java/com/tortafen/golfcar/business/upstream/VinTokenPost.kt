package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.Serializable

/**
 * Body of the GetVinToken request; keys match the property names.
 */
@Serializable
data class VinTokenPost(
    val token: String,
    val phone: String,
    val userName: String,
    val version: String
)
