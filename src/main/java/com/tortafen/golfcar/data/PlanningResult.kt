/*
 * Reports whether planning succeeded, as a nullable Boolean read from the key successful.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

data class PlanningResult(
    @SerializedName("successful")
    val successful: Boolean?
)
