/*
 * Token reply from JSON, where the epoch and TokenID can be null.
 */
package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.Serializable

@Serializable
data class VinTokenParse(
    val epoch: Int?,
    val TokenID: String?
)
