/*
 * Wraps one nullable epoch integer; having no default, kotlinx serialization requires its key.
 */
package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.Serializable

@Serializable
data class EpochParse(
    val epoch: Int?
)
