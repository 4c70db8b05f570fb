/*
 * Holds mutable view model state: route and stop names, device error, unit choice, speed, vehicle
 * state, position and remaining distance.
 */
package com.tortafen.golfcar.presentation.view_model.view_model_state

import com.tortafen.golfcar.data.PositionInfo

/**
 * Every property is a var, so changing one in place also changes equals and hashCode results.
 */
data class ShareViewModelState(
    var isWaitingAutoDrivingPreparing: Boolean = false,
    var hasRoute: Boolean = false,
    var selectedRouteName: String = "",
    var nextRouteStopName: String = "",
    var isDeviceError: Boolean = false,
    var isMeterUnit: Boolean = true,
    var nextStopName: String = "",
    var carSpeed: Int = 0,
    var vehicleState: Int = 0,
    var positionInfo: PositionInfo? = null,
    var remainDist: Int = 0
)
