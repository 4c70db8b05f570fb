package com.tortafen.golfcar.presentation.view_model

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.tortafen.golfcar.MyApplication.Companion.appContext
import com.tortafen.golfcar.MyApplication.Companion.appViewModel
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper.debugLog
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility.getString
import com.tortafen.golfcar.data.DestinationInfo
import com.tortafen.golfcar.data.DeviceHealth
import com.tortafen.golfcar.data.DownloadInfo
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.LimitedSpeed
import com.tortafen.golfcar.data.MQTT_PubTopic_Limited_Speed
import com.tortafen.golfcar.data.MQTT_PubTopic_Next_Station
import com.tortafen.golfcar.data.MqttPayload
import com.tortafen.golfcar.data.NextStation
import com.tortafen.golfcar.data.PlanningResult
import com.tortafen.golfcar.data.PositionInfo
import com.tortafen.golfcar.data.RouteState
import com.tortafen.golfcar.data.RouteStopInfo
import com.tortafen.golfcar.data.VehicleState
import com.tortafen.golfcar.fence.FenceHelper
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import com.tortafen.golfcar.presentation.view_model.view_model_state.SharedViewModelState
import com.tortafen.golfcar.route.BusStop
import com.tortafen.golfcar.route.RouteHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A ViewModel to manage and share state related to the vehicle, GNSS (GPS), planning result,
 * and ongoing destination information across multiple UI components.
 *
 * This ViewModel centralizes logic for processing and holding state from various data sources (GNSS, vehicle state, and planning result updates) and
 * ensures these values are properly exposed via backing states for UI consumption.
 */
class ModSharedViewModel : ViewModel() {

    internal val TAG: String = javaClass.simpleName
    private val _state = mutableStateOf(SharedViewModelState())
    val state: State<SharedViewModelState> = this._state

    /**
     * With no replay and a one-slot buffer, emit returns at once while that slot is free. When no
     * collector is subscribed at all, emitted payloads are dropped rather than queued.
     */
    private val _mqttPubRequestFlow = MutableSharedFlow<MqttPayload>(extraBufferCapacity = 1)
    val mqttPubRequestFlow: SharedFlow<MqttPayload> = _mqttPubRequestFlow.asSharedFlow()

    val mqttConnect: Boolean
        get() = this.state.value.mqttConnect

    val isAutoDrivingProcess: Boolean
        get() = this.state.value.isAutoDrivingProcess

    val vehicleState: VehicleState
        get() = this.state.value.vehicleState

    val gnssState: GnssData
        get() = this.state.value.gnssState

    val planningState: DestinationInfo
        get() = this.state.value.planningState

    val positionInfo: PositionInfo
        get() = this.state.value.positionInfo

    val routeState: RouteState
        get() = this.state.value.routeState

    val deviceHealthState: DeviceHealth
        get() = this.state.value.deviceHealthState

    val isWaitingAutoDrivingPreparing: Boolean
        get() = this.state.value.isWaitingAutoDrivingPreparing

    val isDeviceError: Boolean
        get() = this.state.value.isDeviceError

    val isMeterUnit: Boolean
        get() = this.state.value.isMeterUnit

    val downloadInfo: DownloadInfo
        get() = this.state.value.downloadInfo

    val routeStopInfo: RouteStopInfo
        get() = this.state.value.routeStopInfo

    // Jobs
    private var sendStationJob: Job? = null
    private var fenceCheckJob: Job? = null
    private var sendLimitedSpeedJob: Job? = null

    // Logic States
    private var hasArrivedSoonTriggered = false

    override fun onCleared() {
        super.onCleared()
        debugLog(TAG, "ViewModel cleared")
        // Jobs are cancelled before the state is reset, so no running send or fence check writes
        // into the fresh state.
        cancelAllJobs()
        resetState()
    }

    private fun cancelAllJobs() {
        sendStationJob?.cancel()
        fenceCheckJob?.cancel()
        sendLimitedSpeedJob?.cancel()
    }

    private fun resetState() {
        debugLog(TAG, "Resetting SharedViewModel state")
        _state.value = SharedViewModelState()
        // The arriving-soon flag lives outside SharedViewModelState, so it is reset separately.
        hasArrivedSoonTriggered = false
    }

    /**
     * Updates the state of the ViewModel based on the provided ViewModel event.
     *
     * This function modifies specific state properties depending on the type of the received
     * `ShareViewModelEvent`. It processes changes in vehicle state, GNSS data, destination
     * information, and planning results, ensuring the observed states are accurately updated.
     *
     * @param event The event containing relevant data used to update the ViewModel state.
     */
    fun onTriggerShareViewModelEvent(event: ShareViewModelEvent) {

        when (event) {
            // MQTT
            is ShareViewModelEvent.isMqttConnect -> {
                _state.value = _state.value.copy(mqttConnect = event.isMqttConnect)
            }

            is ShareViewModelEvent.isAutoDrivingBtnProcess -> {
                _state.value = _state.value.copy(isAutoDrivingProcess = event.isAutoDrivingBtnProcess)
            }

            // Auto Driving
            is ShareViewModelEvent.isWaitingAutoDrivingPreparing -> {
                _state.value = _state.value.copy(isWaitingAutoDrivingPreparing = event.isWaiting)
            }

            // Routing
            is ShareViewModelEvent.setRoute -> {
                _state.value = _state.value.copy(
                    routeState = _state.value.routeState.copy(
                        hasRoute = event.hasRoute,
                        selectedRouteName = event.selectedRouteName,
                        selectedRouteId = event.selectRouteId
                    )
                )
                debugLog(TAG, "setRoute: ${this.routeStopInfo}")
            }

            is ShareViewModelEvent.setNextBusStop -> {
                // Delegate to setNextBusStop for centralized state update and side effects
                setNextBusStop(event.nextStop)
            }

            is ShareViewModelEvent.clearRoutingEvent -> {
                _state.value = _state.value.copy(
                    routeState = RouteState() // Reset to initial empty state
                )
            }

            // Config
            is ShareViewModelEvent.isDeviceError -> {
                _state.value = _state.value.copy(isDeviceError = event.isDeviceError)
            }

            is ShareViewModelEvent.isMeterUnit -> {
                _state.value = _state.value.copy(isMeterUnit = event.isMeterUnit)
            }

            // Vehicle State Update
            is ShareViewModelEvent.updateVehicleState -> {
                updateVehicleState(event.vehicleState)
            }

            // GNSS Position Update
            is ShareViewModelEvent.updatePosition -> {
                updatePosition(event.gnssData)
            }

            // Remaining Destination Info Update
            is ShareViewModelEvent.updateRemainingDestinationInfo -> {
                updateRemainingDestinationInfo(event.destinationInfo)
            }

            // Planning Result Update
            is ShareViewModelEvent.updatePlanningResult -> {
                handlePlanningResult(event.planningResult)
            }

            // Device Status Update
            is ShareViewModelEvent.updateDeviceStatus -> {
                updateDeviceStatus(event.deviceHealth)
            }

            // Download Status Update
            is ShareViewModelEvent.updateDownloadStatus -> {
                updateDownloadState(event.downloadInfo)
            }

            // Route Stop Info Update
            is ShareViewModelEvent.updateRouteStopInfoState -> {
                updateRouteStopInfoState(event.routeStopInfo)
            }

            // This version has no switch for fence detection.
            is ShareViewModelEvent.stopFencingFunctionEvent -> {}
        }
    }

    /**
     * Sets the next bus stop on the route.
     * This function also triggers additional logic:
     * - Sends the stop name to the IPC layer.
     * - Resets the "arrived soon" trigger flag.
     * - Shows a hint for the next stop, or a route-completed message when the stop name contains "會館".
     */
    private fun setNextBusStop(nextStop: BusStop) {
        debugLog(TAG, "svm: setNextBusStop: ${nextStop.name}")
        _state.value = _state.value.copy(
            routeState = _state.value.routeState.copy(nextBusStop = nextStop)
        )

        sendStopNameToIpc(nextStop.name)
        // Clearing the flag after a new stop is set lets the arriving-soon alert fire once for
        // each stop.
        hasArrivedSoonTriggered = false

        showNextStopHint(nextStop.name)
    }

    /**
     * Merges the given vehicle state into the current one and updates the battery health
     * from the power percentage.
     *
     * @param state The latest vehicle state; null fields keep their current values.
     */
    private fun updateVehicleState(state: VehicleState) {
        val currentVehicleState = this._state.value.vehicleState
        this._state.value = this._state.value.copy(
            vehicleState = currentVehicleState.copy(
                driveMode = state.driveMode ?: currentVehicleState.driveMode,
                accPedal = state.accPedal ?: currentVehicleState.accPedal,
                speed = state.speed ?: currentVehicleState.speed,
                gear = state.gear ?: currentVehicleState.gear,
                brakePress = state.brakePress ?: currentVehicleState.brakePress,
                steering = state.steering ?: currentVehicleState.steering,
                autoButton = state.autoButton ?: currentVehicleState.autoButton,
                id = state.id ?: currentVehicleState.id,
                estopButton = (state.estopButton.takeIf { it != currentVehicleState.estopButton }
                    ?: currentVehicleState.estopButton),
                errorCode = state.errorCode ?: currentVehicleState.errorCode,
                powerPercent = state.powerPercent ?: currentVehicleState.powerPercent,
                switchDriving = state.switchDriving ?: currentVehicleState.switchDriving,
            ),
            deviceHealthState = this._state.value.deviceHealthState.copy(
                deviceBattery = (
                        state.powerPercent?.let { (if (it > 0) 1 else 0).toShort() }
                                ?: this._state.value.deviceHealthState.deviceBattery)
            ),
        )
    }

    /**
     * Updates the position information based on the latest GNSS (GPS) data.
     *
     * @param gnssData The GNSS data containing the latest position details.
     */
    private fun updatePosition(gnssData: GnssData) {

        val currentPosInfo = this._state.value.positionInfo
        val currentGnssData = this._state.value.gnssState
        this._state.value = this._state.value.copy(
            gnssState = currentGnssData.copy(
                latitude = gnssData.latitude ?: currentGnssData.latitude,
                longitude = gnssData.longitude ?: currentGnssData.longitude,
                heading = gnssData.heading ?: currentGnssData.heading,
                velocity = gnssData.velocity ?: currentGnssData.velocity,
                positionQuality = gnssData.positionQuality
                    ?: currentGnssData.positionQuality
            ),
            positionInfo = currentPosInfo.copy(
                lat = gnssData.latitude ?: currentPosInfo.lat,
                lon = gnssData.longitude ?: currentPosInfo.lon,
                heading = gnssData.heading ?: currentPosInfo.heading
            )
        )
        // 觸發地理圍籬
        if (FenceHelper.fenceDataReady) {
            // Runs on every position update once fence data is ready. 0.0 is used only if no
            // latitude or longitude has ever been received.
            val lat = _state.value.gnssState.latitude ?: 0.0
            val lon = _state.value.gnssState.longitude ?: 0.0
            checkFence(lat, lon)
        }
    }

    /**
     * Updates the remaining destination information based on the given DestinationInfo object.
     *
     * @param destinationInfo The DestinationInfo object containing the details of the current destination
     *                        and remaining distance to the destination.
     */
    private fun updateRemainingDestinationInfo(destinationInfo: DestinationInfo) {
        _state.value = _state.value.copy(planningState = destinationInfo)

        // Check for arrival
        if (destinationInfo.arrived == true) {
            showTopAlert(
                getString(R.string.hint_auto_driving_arrival_pre) +
                        " ${routeState.nextBusStop?.name} " +
                        getString(R.string.hint_auto_driving_arrival_post),
                R.color.colorTopAlertBlue
            )
            return
        }

        val leftDistance = destinationInfo.leftDistance

        // Arriving-soon check (<10.0), triggered once per stop
        if (!hasArrivedSoonTriggered && leftDistance != null && leftDistance < RouteHelper.NEXT_STOP_DISTANCE) {
            hasArrivedSoonTriggered = true
            debugLog(TAG, "Approaching destination (<10m), triggering event.")

            showTopAlert(
                getString(R.string.hint_auto_driving_arrival_soon_pre) +
                        " ${routeState.nextBusStop?.name} " +
                        getString(R.string.hint_auto_driving_arrival_soon_post),
                R.color.colorTopAlertBlue
            )
        }
    }

    /**
     * Updates the device health information based on the provided DeviceHealth object.
     *
     * @param deviceHealth The DeviceHealth object containing the latest status of the device's
     * components and systems, such as LiDAR, camera, battery,
     * and other operational parameters.
     */
    private fun updateDeviceStatus(deviceHealth: DeviceHealth) {
        val currentDeviceHealth = this._state.value.deviceHealthState
        this._state.value = _state.value.copy(
            deviceHealthState = currentDeviceHealth.copy(
                lidar = deviceHealth.lidar ?: currentDeviceHealth.lidar,
                camera = deviceHealth.camera ?: currentDeviceHealth.camera,
                radar = deviceHealth.radar ?: currentDeviceHealth.radar,
                deviceTire = deviceHealth.deviceTire ?: currentDeviceHealth.deviceTire,
                deviceBattery = deviceHealth.deviceBattery ?: currentDeviceHealth.deviceBattery,
                device5G = deviceHealth.device5G ?: currentDeviceHealth.device5G,
                deviceCarlock = deviceHealth.deviceCarlock ?: currentDeviceHealth.deviceCarlock
            )
        )
    }

    /**
     * @param downloadInfo The updated downloading status.
     */
    private fun updateDownloadState(downloadInfo: DownloadInfo) {
        val currentDownloadInfo = this._state.value.downloadInfo
        this._state.value = _state.value.copy(
            downloadInfo = currentDownloadInfo.copy(
                downloadUrl = downloadInfo.downloadUrl ?: currentDownloadInfo.downloadUrl,
                downloadFileName = downloadInfo.downloadFileName
                    ?: currentDownloadInfo.downloadFileName
            )
        )
    }

    /**
     * @param routeStopInfo The current, next bus stop and destination status.
     */
    private fun updateRouteStopInfoState(routeStopInfo: RouteStopInfo) {
        val currentRouteStopInfo = this._state.value.routeStopInfo
        debugLog(TAG, "updateRouteStopInfoState: $routeStopInfo")
        this._state.value = _state.value.copy(
            routeStopInfo = currentRouteStopInfo.copy(
                currentStop = routeStopInfo.currentStop ?: currentRouteStopInfo.currentStop,
                nextStop = routeStopInfo.nextStop ?: currentRouteStopInfo.nextStop,
                destination = routeStopInfo.destination ?: currentRouteStopInfo.destination
            )
        )
    }

    /**
     * Handles the result of a route planning operation.
     *
     * @param planningResult The output object resulting from a route planning operation, which includes
     *                       the success status.
     */
    private fun handlePlanningResult(planningResult: PlanningResult) {
        // A null successful counts as failure. planningState is then emptied, so a later
        // startAutoDriving passes null distance and arrival to RouteHelper.
        if (planningResult.successful != true) {
            // All three fields null, so the screen shows no distance or arrival until a new plan
            // arrives.
            this._state.value = _state.value.copy(
                planningState = DestinationInfo(null, null, null)
            )
            showTopAlert(
                getString(R.string.hint_planning_fail),
                R.color.colorTopAlertRed
            )
        } else {
            showTopAlert(
                getString(R.string.hint_auto_driving_ready_to_start),
                R.color.colorTopAlertBlue
            )
        }
        // The waiting flag is cleared on both branches, so success and failure both end the
        // preparing state.
        this._state.value = _state.value.copy(isWaitingAutoDrivingPreparing = false)
    }

    /**
     * Checks run in order: vehicle can switch to driving, then login if required, then route
     * selection. Each failure calls its navigation callback and stops.
     */
    fun handleAutoDriving(onLogin: () -> Unit, onRouteSelect: () -> Unit, onDeviceStatus: () -> Unit) {
        // Device Status Check
        if (vehicleState.switchDriving == false) {
            appViewModel.onTriggerAppEvent(
                AppEvent.delayedHintMessage(
                    getString(R.string.hint_auto_driving_system_error),
                    R.color.colorTopAlertRed,
                    3 * 1000
                )
            )
            onDeviceStatus()  // Navigate to Device Status
            return
        }

        // The login check comes after the device check, so a device error takes precedence over
        // login.
        if (SettingManager.getLoginNeeded(appContext) && !(appViewModel.state.value.isLogin)) {
            debugLog(TAG, "Auto driving requires login.")
            onLogin()  // Navigate to Login
            return
        }

        // Go Auto Driving
        continueAutoDriving(onRouteSelect)
    }

    fun continueAutoDriving(onRouteSelect: () -> Unit) {
        debugLog(TAG, "continueAutoDriving")
        debugLog(TAG, "handleAutoDriving | HasRoute: ${routeState.hasRoute}")

        // isAutoDrivingProcess is set before either branch, including when no nearby route is
        // found and the user is sent to route selection.
        _state.value = _state.value.copy(
            isAutoDrivingProcess = true
        )

        if (routeState.hasRoute) {
            // Sync check for existing routes
            startAutoDriving(onRouteSelect)
        } else {
            // 1. Try to find nearest route automatically
            viewModelScope.launch {
                // Position is read when the coroutine runs. Without a fix, 0.0/0.0 is used for the
                // nearest-route search.
                val currentLat = gnssState.latitude ?: 0.0
                val currentLon = gnssState.longitude ?: 0.0
                debugLog(TAG, "currentLat=$currentLat, currentLon=$currentLon")
                val nearest = RouteHelper.selectNearestRouteWithStop(currentLat, currentLon)

                if (nearest != null) {
                    debugLog(TAG, "Auto-selected route: ${nearest.routeName}, Stop: ${nearest.busStop.name}")
                    // 2. Generate stops
                    RouteHelper.generateNavigationStopList(nearest.routeId, nearest.busStopIndex, false)

                    // 3. Update State & Start
                    withContext(Dispatchers.Main) {
                        _state.value = _state.value.copy(
                            routeState = _state.value.routeState.copy(
                                hasRoute = true,
                                selectedRouteName = nearest.routeName,
                                selectedRouteId = nearest.routeId.toString()
                            )
                        )
                        startAutoDriving(onRouteSelect)
                    }
                } else {
                    // 4. Fallback: Navigate to Route Select
                    withContext(Dispatchers.Main) {
                        onRouteSelect()
                    }
                }
            }
        }
    }

    /**
     * Picks the next stop from the current planning distance and arrival; if none remains, routing
     * is reset and route selection is opened.
     */
    fun startAutoDriving(onRouteSelect: () -> Unit) {
        // Continue to check if there is a Bus Stop to go
        val goBusStop = RouteHelper.getNextBusStop(
            false,
            _state.value.planningState.leftDistance,
            _state.value.planningState.arrived
        )
        debugLog(TAG, "goBusStop=${goBusStop?.name}")

        // 取得下一站 與 目的地
        if (goBusStop != null) {
            // Order matters: setNextBusStop starts the stop-name resend and resets the
            // arriving-soon flag before the waiting state and stop info are set.
            onTriggerShareViewModelEvent(ShareViewModelEvent.setNextBusStop(goBusStop))

            _state.value = _state.value.copy(
                isWaitingAutoDrivingPreparing = true
            )

            onTriggerShareViewModelEvent(
                ShareViewModelEvent.updateRouteStopInfoState(
                    RouteStopInfo(
                        goBusStop.name,
                        RouteHelper.getNextStopNameFromCurrentStop(),
                        RouteHelper.getFinalDestinationName()
                    )
                )
            )
        } else {
            // With no stop left, route state, the navigation stop list and stop info are all
            // cleared before sending the user to route selection.
            onTriggerShareViewModelEvent(ShareViewModelEvent.clearRoutingEvent)
            RouteHelper.clearNavigationStopList()
            // Empty strings are used because updateRouteStopInfoState treats null as "keep the
            // current value", so nulls would not clear the old names.
            onTriggerShareViewModelEvent(ShareViewModelEvent.updateRouteStopInfoState(RouteStopInfo("","","")))
            onRouteSelect()  // Navigate to Route Select
        }
    }

    fun handleESTOP() {
        appViewModel.onTriggerAppEvent(
            AppEvent.delayedHintMessage(
                getString(R.string.hint_e_stop_content_title),
                R.color.colorTopAlertRed,
                10 * 1000
            )
        )
    }

    fun handleRemoteControl() {
        debugLog(TAG, "handleRemoteControl")
        // Remote control sends a limited speed of 0 through the same single-shot path as fence
        // limits, cancelling any fence send still pending.
        sendLimitedSpeedToIpc(0)
    }

    private fun sendStopNameToIpc(stopName: String) {
        val json = Gson().toJson(NextStation(stopName))
        // Cancelling first means only the newest stop name is resent. 20 sends, each followed by a
        // 3000 ms delay, keep the job alive for about 60 s.
        sendStationJob?.cancel()
        sendStationJob = viewModelScope.launch(Dispatchers.IO) {
            // Re-send the stop name 20 times, every 3 seconds
            repeat(20) {
                if (isActive) {
                    debugLog(TAG, "sendStopName($it): $stopName")
                    _mqttPubRequestFlow.emit(MqttPayload(MQTT_PubTopic_Next_Station, json))
                    // delay is cancellable, so a newer stop name or onCleared stops the loop here,
                    // between sends.
                    delay(3000)
                }
            }
        }
    }

    private fun sendLimitedSpeedToIpc(limitedSpeed: Int) {
        val json = Gson().toJson(LimitedSpeed(limitedSpeed))
        sendLimitedSpeedJob?.cancel()
        sendLimitedSpeedJob = viewModelScope.launch(Dispatchers.IO) {
            // Unlike the stop name, the limited speed is emitted once with no retries.
            if (isActive) {
                debugLog(TAG, "sendLimitedSpeed: ($limitedSpeed)")
                _mqttPubRequestFlow.emit(MqttPayload(MQTT_PubTopic_Limited_Speed, json))
            }
        }
    }

    private fun showNextStopHint(stopName: String) {
        val msg = if (stopName.contains("會館")) {
            "已完成路線，即將返回會館"
        } else {
            "準備前往 $stopName"
        }
        showTopAlert(msg, R.color.colorTopAlertBlue)
    }

    /**
     * Last message passed to showTopAlert; used only to suppress an immediate repeat.
     */
    private var lastMsg = ""

    private fun checkFence(lat: Double, lon: Double) {
        // A check that is still running makes this call return, so positions that arrive during it
        // are skipped, not queued. Only the newest coordinates after the job ends get checked.
        if (fenceCheckJob?.isActive == true) return
        fenceCheckJob = viewModelScope.launch(Dispatchers.IO) {
            // Readiness is checked again inside the job because the flag can change between the
            // caller's check and the moment the job runs.
            if (!FenceHelper.fenceDataReady) return@launch

            val fences = FenceHelper.findAllFences(lat, lon)
            fences.forEach { fence ->
                debugLog(TAG, "觸發圍籬(${fence.id}) ${fence.name}, alarmType=${fence.alarmType}")

                // A fence without an alarmMsg raises no alert but still sends its limit. The alert
                // is raised from the IO dispatcher, not the main thread.
                fence.alarmMsg?.let { showTopAlert(it, R.color.colorTopAlertRed) }

                fence.limitedSpeed?.let { speed ->
                    debugLog(TAG, "準備送出限速=$speed km/h")
                    // Each call cancels the previous limited-speed job, so when several fences
                    // match, the send for an earlier fence may never happen. The last fence with a
                    // speed wins.
                    sendLimitedSpeedToIpc(speed)
                }
            }
        }
    }

    /**
     * delay is passed through unchanged. Every caller here uses the 3000 default.
     */
    private fun showTopAlert(message: String, colorId: Int, delay: Int = 3000) {
        // Skip repeating the last shown message
        if (lastMsg == message) {
            return
        }

        lastMsg = message

        appViewModel.onTriggerAppEvent(
            AppEvent.showTopAlertBarEvent(message, colorId, delay)
        )
    }
}
