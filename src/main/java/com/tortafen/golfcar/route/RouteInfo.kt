/*
 * Kotlinx-serializable envelope carrying a success flag, a Route list, a message and timestamp
 * text.
 */
package com.tortafen.golfcar.route

import kotlinx.serialization.Serializable

@Serializable
data class RouteInfo(
    val isSuccess: Boolean,
    val data: List<Route>,
    val message: String,
    val timeStamp: String
)
