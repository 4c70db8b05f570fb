/*
 * Bundles one immutable snapshot of connection status, auto-driving flags and vehicle, GNSS,
 * planning, position, route, device-health, download and route-stop data.
 */
package com.tortafen.golfcar.presentation.view_model.view_model_state

import com.tortafen.golfcar.data.DestinationInfo
import com.tortafen.golfcar.data.DeviceHealth
import com.tortafen.golfcar.data.DownloadInfo
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.PositionInfo
import com.tortafen.golfcar.data.RouteState
import com.tortafen.golfcar.data.RouteStopInfo
import com.tortafen.golfcar.data.VehicleState

/**
 * Every property has a default, so SharedViewModelState() is a complete starting state. All flags
 * start false except isMeterUnit, which starts true, and GNSS, planning and route-stop data start
 * with all-null fields. Since this is a data class, copy() builds a changed state and leaves the
 * old instance as it was.
 */
data class SharedViewModelState(
    val mqttConnect: Boolean = false,
    val isAutoDrivingProcess: Boolean = false,
    val vehicleState: VehicleState = VehicleState(),
    val gnssState: GnssData = GnssData(null, null, null, null, null),
    val planningState: DestinationInfo = DestinationInfo(null, null, null),
    val positionInfo: PositionInfo = PositionInfo(),
    val routeState: RouteState = RouteState(),
    val deviceHealthState: DeviceHealth = DeviceHealth(),
    val isWaitingAutoDrivingPreparing: Boolean = false,
    val isDeviceError: Boolean = false,
    val isMeterUnit: Boolean = true,
    val downloadInfo: DownloadInfo = DownloadInfo(),
    val routeStopInfo: RouteStopInfo = RouteStopInfo(null, null, null),
)
