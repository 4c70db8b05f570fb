/*
 * Defines a closed set of events that carry state changes to a shared view model. Most cases wrap
 * one value, such as a connection flag, device health, a GNSS position, a planning result or a
 * vehicle state. Two cases carry no data and stand only for an action. Because the hierarchy is
 * sealed, code that branches on an event can match each case exhaustively.
 */
package com.tortafen.golfcar.presentation.view_model.view_model_event

import com.tortafen.golfcar.data.DestinationInfo
import com.tortafen.golfcar.data.DeviceHealth
import com.tortafen.golfcar.data.DownloadInfo
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.PlanningResult
import com.tortafen.golfcar.data.RouteStopInfo
import com.tortafen.golfcar.data.VehicleState
import com.tortafen.golfcar.route.BusStop

/**
 * Every subclass must be declared in this file, so a `when` expression over an event must cover
 * each case or have an `else` branch. Adding a case here forces such expressions to handle it.
 */
sealed class ShareViewModelEvent {
    data class isMqttConnect(val isMqttConnect: Boolean) : ShareViewModelEvent()
    data class isDeviceError(val isDeviceError: Boolean) : ShareViewModelEvent()
    data class isMeterUnit(val isMeterUnit: Boolean) : ShareViewModelEvent()

    data class updateDeviceStatus(val deviceHealth: DeviceHealth) : ShareViewModelEvent()
    data class updatePosition(val gnssData: GnssData) : ShareViewModelEvent()
    data class updatePlanningResult(val planningResult: PlanningResult) : ShareViewModelEvent()
    data class updateDownloadStatus(val downloadInfo: DownloadInfo) : ShareViewModelEvent()
    data class updateVehicleState(val vehicleState: VehicleState) : ShareViewModelEvent()
    data class updateRouteStopInfoState(val routeStopInfo: RouteStopInfo) : ShareViewModelEvent()
    data class updateRemainingDestinationInfo(val destinationInfo: DestinationInfo) : ShareViewModelEvent()

    /**
     * Each `data object` is a single shared instance with no payload, and it gets a generated
     * `toString` and equality.
     */
    data object stopFencingFunctionEvent : ShareViewModelEvent()
    data object clearRoutingEvent : ShareViewModelEvent()
    data class isAutoDrivingBtnProcess(val isAutoDrivingBtnProcess: Boolean) : ShareViewModelEvent()
    data class isWaitingAutoDrivingPreparing(val isWaiting: Boolean) : ShareViewModelEvent()

    /**
     * All four values travel in one event, so a receiver gets the route flag, the route name, the
     * route ID and the next stop name together rather than across separate events.
     */
    data class setRoute(
        val hasRoute: Boolean,
        val selectedRouteName: String,
        val selectRouteId: String,
        val nextStopName: String
    ) : ShareViewModelEvent()

    data class setNextBusStop(val nextStop: BusStop) : ShareViewModelEvent()

}
