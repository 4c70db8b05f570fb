/*
 * Wraps a single Boolean read from the JSON key data.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("data")
    val data: Boolean
)
