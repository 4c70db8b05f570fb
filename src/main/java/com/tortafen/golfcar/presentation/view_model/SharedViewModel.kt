/*
 * Keeps the UI-facing state for the golf car (vehicle, GNSS, planning, route, stops, device
 * health, downloads) and drives the auto-driving start sequence. Incoming ShareViewModelEvent
 * values go through onTriggerShareViewModelEvent, and most updates merge only the non-null fields
 * of the new data into the current value. Starting auto driving runs handleAutoDriving, then
 * continueAutoDriving, then startAutoDriving. That sends the stop name repeatedly over MQTT until
 * a planning result arrives, and a successful result schedules a GO command five seconds later.
 * Outgoing MQTT messages are only emitted on mqttPubRequestFlow for a collector elsewhere to
 * publish, and top alerts are forwarded to MyApplication.appViewModel with repeated text
 * suppressed.
 */
package com.tortafen.golfcar.presentation.view_model

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper.debugLog
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility.getString
import com.tortafen.golfcar.data.Data
import com.tortafen.golfcar.data.DestinationInfo
import com.tortafen.golfcar.data.DeviceHealth
import com.tortafen.golfcar.data.DownloadInfo
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.LimitedSpeed
import com.tortafen.golfcar.data.MQTT_PubTopic_Limited_Speed
import com.tortafen.golfcar.data.MQTT_PubTopic_Next_Station
import com.tortafen.golfcar.data.MQTT_PubTopic_Start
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
import com.tortafen.golfcar.route.BusStop
import com.tortafen.golfcar.route.RouteHelper
import kotlinx.coroutines.CoroutineScope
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
 * Each state is held in a private Compose mutableStateOf and exposed read-only as State, except
 * _routeState, which is public and mutable; the background jobs below are single-slot, so starting
 * a new one of a kind cancels the previous one.
 */
class SharedViewModel : ViewModel() {
    /**
     * Used as the tag for every debugLog call in this class.
     */
    val TAG: String = javaClass.simpleName

    // 且第一次碰到「剩餘距離 < 10」的條件時才會「往下執行」觸發事件，之後「剩餘距離 < 10」的條件再成立都不會再觸發事件，除非成功後再被「重設」
    private var hasArrivedSoonTriggered = false

    // 停用電子圍籬偵測
    private var disableFencingDetection = false
    /**
     * Becomes true once setNextBusStop has dispatched a stop name; startAutoDriving checks it
     * together with routeStopInfo.currentStop to decide whether to resend the stop or only send
     * GO. It is cleared by clearRoutingEvent, resetState, or when a different stop is chosen.
     */
    private var stopNameAlreadySendOnce = false

    // 背景任務
    private var fenceCheckJob: Job? = null
    /**
     * Holds the publishing job for a stop name or GO; sendStopNameOrGoToIpc cancels it before
     * launching a new one, and handlePlanningResult cancels it to end the stop-name retries.
     */
    private var sendStationJob: Job? = null
    /**
     * Holds the publishing job for a speed limit; replaced, and the old one cancelled, on every
     * sendLimitedSpeedToIpc call.
     */
    private var sendLimitedSpeedJob: Job? = null
    /**
     * Holds the pending GO that follows a "ready to start" alert; setNextBusStop and
     * clearRoutingEvent cancel it so a stale GO cannot follow a newly chosen stop or a cleared
     * route.
     */
    private var delayedGoJob: Job? = null

    /**
     * Milliseconds between the "ready to start" alert and sending GO.
     */
    private val DELAY_INTERVAL = 5000L
    /**
     * Also used as a marker value: sendStopNameOrGoToIpc compares its argument with this string to
     * choose the start topic instead of the next-station topic.
     */
    val GO_CMD_TO_IPC: String = "GO"

    // MQTT 連線狀態
    private val _mqttConnect = mutableStateOf(false)
    /**
     * Set from the isMqttConnect event and cleared by resetState.
     */
    val mqttConnect: State<Boolean> = _mqttConnect

    // 自駕 button 是否正在處理 (Auto driving button processing)
    private val _isAutoDrivingProcess = mutableStateOf(false)
    /**
     * Set true when continueAutoDriving begins; otherwise changed only through the
     * isAutoDrivingBtnProcess event or resetState.
     */
    val isAutoDrivingProcess: State<Boolean> = _isAutoDrivingProcess

    // 車輛狀態
    private val _vehicleState = mutableStateOf(VehicleState())
    val vehicleState: State<VehicleState> = _vehicleState

    // GNSS 訊息
    private val _gnssState = mutableStateOf(GnssData(null, null, null, null, null))
    /**
     * Fields are merged one by one in updatePosition; latitude and longitude are read by the fence
     * check and the nearest-route search, each falling back to 0.0 while still null.
     */
    val gnssState: State<GnssData> = _gnssState

    // 規劃狀態統一封裝
    private val _planningState = mutableStateOf(DestinationInfo(null, null, null))
    /**
     * Replaced whole (not merged) by updateRemainingDestinationInfo and reset to all nulls when
     * planning fails; its leftDistance and arrived values are passed to
     * RouteHelper.getNextBusStop.
     */
    val planningState: State<DestinationInfo> = _planningState

    // 車輛位置
    private val _positionState = mutableStateOf(PositionInfo())
    /**
     * Mirrors only lat, lon and heading from each GNSS update.
     */
    val positionInfo: State<PositionInfo> = _positionState

    // 路線狀態
    val _routeState = mutableStateOf(RouteState())
    /**
     * hasRoute decides whether continueAutoDriving starts at once or first searches for the
     * nearest route.
     */
    val routeState: State<RouteState> = _routeState

    // 設備健康狀態
    private val _deviceHealthState = mutableStateOf(DeviceHealth())
    /**
     * deviceBattery is written both from device status events and from the vehicle's powerPercent.
     */
    val deviceHealthState: State<DeviceHealth> = _deviceHealthState

    // 是否在等待規劃 (isWaitingAutoDrivingPlan)
    private val _isWaitingAutoDrivingPreparing = mutableStateOf(false)
    /**
     * Set true when startAutoDriving dispatches a stop and set false when any planning result
     * arrives.
     */
    val isWaitingAutoDrivingPreparing: State<Boolean> = _isWaitingAutoDrivingPreparing

    private val _isDeviceError = mutableStateOf(false)
    val isDeviceError: State<Boolean> = _isDeviceError

    private val _isMeterUnit = mutableStateOf(true)
    val isMeterUnit: State<Boolean> = _isMeterUnit

    private val _downloadInfo = mutableStateOf(DownloadInfo())
    val downloadInfo: State<DownloadInfo> = _downloadInfo

    private val _routeStopInfo = mutableStateOf(RouteStopInfo(null, null, null))
    /**
     * currentStop is compared with the chosen stop name in startAutoDriving to detect a stop that
     * was already dispatched.
     */
    val routeStopInfo: State<RouteStopInfo> = _routeStopInfo

    /**
     * Text of the last alert shown; showTopAlert drops a hint equal to it unless isRepeatable is
     * set, so the same text twice in a row appears once. resetState does not clear it.
     */
    var lastMsg: String = ""

    // ViewModel 被清除時
    override fun onCleared() {
        super.onCleared()
        debugLog(TAG, "ViewModel cleared")

        // 清除所有背景任務
        sendStationJob?.cancel()
        fenceCheckJob?.cancel()
        sendLimitedSpeedJob?.cancel()

        resetState()
    }

    /**
     * Restores every state holder and the three flags to their initial values; jobs and lastMsg
     * are left untouched.
     */
    private fun resetState() {
        debugLog(TAG, "Resetting SharedViewModel state")
        _mqttConnect.value = false
        _isAutoDrivingProcess.value = false
        _vehicleState.value = VehicleState()
        _gnssState.value = GnssData(null, null, null, null, null)

        _planningState.value = DestinationInfo(null, null, null)
        _positionState.value = PositionInfo()
        _routeState.value = RouteState()
        _deviceHealthState.value = DeviceHealth()
        _isWaitingAutoDrivingPreparing.value = false
        _isDeviceError.value = false
        _isMeterUnit.value = true
        _downloadInfo.value = DownloadInfo()
        _routeStopInfo.value = RouteStopInfo(null, null, null)

        hasArrivedSoonTriggered = false
        disableFencingDetection = false
        stopNameAlreadySendOnce = false
    }

    // mqtt 發布用
    private val _mqttPubRequestFlow = MutableSharedFlow<MqttPayload>(extraBufferCapacity = 1)
    /**
     * With no replay and one extra buffer slot, an emit while no collector is subscribed is
     * dropped, and an emit that finds the slot still full suspends the sending coroutine until the
     * collector catches up.
     */
    val mqttPubRequestFlow: SharedFlow<MqttPayload> = _mqttPubRequestFlow.asSharedFlow()

    /**
     * Single entry point for events: each branch either sets one value or delegates to a private
     * updater, and event types without a branch are ignored.
     */
    fun onTriggerShareViewModelEvent(event: ShareViewModelEvent) {
        when (event) {
            is ShareViewModelEvent.isMqttConnect -> {
                _mqttConnect.value = event.isMqttConnect
            }

            is ShareViewModelEvent.isAutoDrivingBtnProcess -> {
                _isAutoDrivingProcess.value = event.isAutoDrivingBtnProcess
            }

            is ShareViewModelEvent.isWaitingAutoDrivingPreparing -> {
                _isWaitingAutoDrivingPreparing.value = event.isWaiting
            }

            is ShareViewModelEvent.setRoute -> {
                // Copying keeps nextBusStop and any other fields of RouteState not listed here.
                _routeState.value = _routeState.value.copy(
                    hasRoute = event.hasRoute,
                    selectedRouteName = event.selectedRouteName,
                    selectedRouteId = event.selectRouteId,
                )
                debugLog(TAG, "setRoute: ${_routeStopInfo.value}")
            }

            is ShareViewModelEvent.setNextBusStop -> {
                setNextBusStop(event.nextStop)
            }

            is ShareViewModelEvent.clearRoutingEvent -> {
                // Resets the route, allows the next stop name to be sent again, and cancels a
                // pending GO so a cleared route cannot start driving.
                _routeState.value = RouteState()
                stopNameAlreadySendOnce = false
                delayedGoJob?.cancel()
            }

            is ShareViewModelEvent.isDeviceError -> {
                _isDeviceError.value = event.isDeviceError
            }

            is ShareViewModelEvent.isMeterUnit -> {
                _isMeterUnit.value = event.isMeterUnit
            }

            is ShareViewModelEvent.updateVehicleState -> {
                updateVehicleState(event.vehicleState)
            }

            is ShareViewModelEvent.updatePosition -> {
                updatePosition(event.gnssData)
            }

            is ShareViewModelEvent.updateRemainingDestinationInfo -> {
                updateRemainingDestinationInfo(event.destinationInfo)
            }

            is ShareViewModelEvent.updatePlanningResult -> {
                handlePlanningResult(event.planningResult)
            }

            is ShareViewModelEvent.updateDeviceStatus -> {
                updateDeviceStatus(event.deviceHealth)
            }

            is ShareViewModelEvent.updateDownloadStatus -> {
                updateDownloadState(event.downloadInfo)
            }

            is ShareViewModelEvent.updateRouteStopInfoState -> {
                updateRouteStopInfoState(event.routeStopInfo)
            }

            is ShareViewModelEvent.stopFencingFunctionEvent -> {
                // Nothing in this class sets the flag back except resetState, so fence checks stay
                // off until then.
                disableFencingDetection = true
            }

            else -> {

            }
        }
    }

    /**
     * The pending GO is cancelled before the new stop is sent, so an old GO cannot follow it. The
     * arrival-soon flag is cleared so the approach alert can fire again for this stop, and the
     * sent-once flag is raised for startAutoDriving's duplicate check.
     */
    private fun setNextBusStop(nextStop: BusStop) {
        debugLog(TAG, "svm: setNextBusStop: ${nextStop.name}")

        _routeState.value = _routeState.value.copy(
            nextBusStop = nextStop
        )

        delayedGoJob?.cancel()
        sendStopNameOrGoToIpc(nextStop.name)
        hasArrivedSoonTriggered = false
        stopNameAlreadySendOnce = true

        showNextStopHint(nextStop.name)
    }

    /**
     * Merges the incoming state field by field: a null keeps the current value. For example,
     * current speed 10 with incoming speed null and gear D gives speed 10 and gear D. The
     * estopButton condition ends up with the same result as a plain null fallback.
     */
    private fun updateVehicleState(state: VehicleState) {
        _vehicleState.value = _vehicleState.value.copy(
            driveMode = state.driveMode ?: _vehicleState.value.driveMode,
            accPedal = state.accPedal ?: _vehicleState.value.accPedal,
            speed = state.speed ?: _vehicleState.value.speed,
            gear = state.gear ?: _vehicleState.value.gear,
            brakePress = state.brakePress ?: _vehicleState.value.brakePress,
            steering = state.steering ?: _vehicleState.value.steering,
            autoButton = state.autoButton ?: _vehicleState.value.autoButton,
            id = state.id ?: _vehicleState.value.id,
            estopButton = if (state.estopButton != null && state.estopButton != vehicleState.value.estopButton) state.estopButton else vehicleState.value.estopButton,
            errorCode = state.errorCode ?: _vehicleState.value.errorCode,
            powerPercent = state.powerPercent ?: _vehicleState.value.powerPercent,
            switchDriving = state.switchDriving ?: _vehicleState.value.switchDriving
        )

        // 更新 deviceHealth 的 deviceBattery
        val powerPercent = state.powerPercent
        // Battery health is reduced to 1 or 0: powerPercent 45 gives 1, while 0 or a negative
        // value gives 0; a null powerPercent leaves deviceBattery unchanged.
        if (powerPercent != null) {
            _deviceHealthState.value = _deviceHealthState.value.copy(
                deviceBattery = if (powerPercent > 0) 1 else 0
            )
        }
    }

    /**
     * Merges non-null GNSS fields into both positionInfo and gnssState, then runs the fence check
     * when fence data is loaded and detection has not been disabled.
     */
    private fun updatePosition(gnssData: GnssData) {
        _positionState.value = _positionState.value.copy(
            lat = gnssData.latitude ?: _positionState.value.lat,
            lon = gnssData.longitude ?: _positionState.value.lon,
            heading = gnssData.heading ?: _positionState.value.heading
        )

        _gnssState.value = _gnssState.value.copy(
            latitude = gnssData.latitude ?: _gnssState.value.latitude,
            longitude = gnssData.longitude ?: _gnssState.value.longitude,
            heading = gnssData.heading ?: _gnssState.value.heading,
            velocity = gnssData.velocity ?: _gnssState.value.velocity,
            positionQuality = gnssData.positionQuality
                ?: _gnssState.value.positionQuality
        )

        // 檢查電子圍籬
        if (FenceHelper.fenceDataReady && !disableFencingDetection) {
            // Reads the merged state, so a null in this update still uses the last known
            // coordinate; 0.0 is used only while no coordinate has arrived yet.
            val lat = gnssState.value.latitude ?: 0.0
            val lon = gnssState.value.longitude ?: 0.0

            // checkFence returns at once if the previous check is still running, so fast GNSS
            // updates do not queue up fence lookups.
            checkFence(lat, lon)
        }
    }

    /**
     * Stores the remaining-distance info whole, then shows either the arrival alert or, the first
     * time leftDistance drops below RouteHelper.NEXT_STOP_DISTANCE, the approaching alert.
     */
    private fun updateRemainingDestinationInfo(destinationInfo: DestinationInfo) {
        _planningState.value = destinationInfo

        if (destinationInfo.arrived == true) {
            showTopAlert(
                "${getString(R.string.hint_auto_driving_arrival_pre)} ${routeState.value.nextBusStop?.name} ${
                    getString(
                        R.string.hint_auto_driving_arrival_post
                    )
                }",
                R.color.colorTopAlertBlue,
            )
        } else { // 剩餘距離 < 10 時

            val leftDistanceM = destinationInfo.leftDistance
            // Fires once per stop: if the threshold is 10, a leftDistance of 8 sets the flag and
            // alerts, a later 6 does nothing, and a null distance never fires, until
            // setNextBusStop clears the flag.
            if (!hasArrivedSoonTriggered && leftDistanceM != null && leftDistanceM < RouteHelper.NEXT_STOP_DISTANCE) {
                hasArrivedSoonTriggered = true
                debugLog(TAG, "Approaching destination (<10m), triggering event.")
                showTopAlert(
                    "${getString(R.string.hint_auto_driving_arrival_soon_pre)} ${routeState.value.nextBusStop?.name} ${
                        getString(
                            R.string.hint_auto_driving_arrival_soon_post
                        )
                    }",
                    R.color.colorTopAlertBlue,
                )
            }
        }

    }

    /**
     * Merges non-null device health fields into the current value; null fields keep their previous
     * readings.
     */
    private fun updateDeviceStatus(deviceHealth: DeviceHealth) {
        _deviceHealthState.value = _deviceHealthState.value.copy(
            lidar = deviceHealth.lidar ?: _deviceHealthState.value.lidar,
            camera = deviceHealth.camera ?: _deviceHealthState.value.camera,
            radar = deviceHealth.radar ?: _deviceHealthState.value.radar,
            deviceTire = deviceHealth.deviceTire ?: _deviceHealthState.value.deviceTire,
            deviceBattery = deviceHealth.deviceBattery
                ?: _deviceHealthState.value.deviceBattery,
            device5G = deviceHealth.device5G ?: _deviceHealthState.value.device5G,
            deviceCarlock = deviceHealth.deviceCarlock
                ?: _deviceHealthState.value.deviceCarlock
        )
    }

    /**
     * Merges the download URL and file name, keeping the current value for any null field.
     */
    private fun updateDownloadState(downloadInfo: DownloadInfo) {
        _downloadInfo.value = _downloadInfo.value.copy(
            downloadUrl = downloadInfo.downloadUrl ?: _downloadInfo.value.downloadUrl,
            downloadFileName = downloadInfo.downloadFileName
                ?: _downloadInfo.value.downloadFileName
        )
    }

    /**
     * Merges stop names; null keeps the current value, but an empty string overwrites it, which
     * startAutoDriving uses to clear the stop information.
     */
    private fun updateRouteStopInfoState(routeStopInfo: RouteStopInfo) {
        debugLog(TAG, "updateRouteStopInfoState: $routeStopInfo")

        _routeStopInfo.value = _routeStopInfo.value.copy(
            currentStop = routeStopInfo.currentStop ?: _routeStopInfo.value.currentStop,
            nextStop = routeStopInfo.nextStop ?: _routeStopInfo.value.nextStop,
            destination = routeStopInfo.destination ?: _routeStopInfo.value.destination,
        )
    }

    /**
     * A successful value of false or null counts as failure: planning state is wiped and a red
     * alert is shown. Success shows the ready alert and schedules GO.
     */
    private fun handlePlanningResult(planningResult: PlanningResult) {
        debugLog(TAG, "receive planning result: ${planningResult.successful}")

        if (planningResult.successful != true) {
            // 重置规划状态
            _planningState.value = DestinationInfo(null, null, null)

            showTopAlert(
                hint = getString(R.string.hint_planning_fail),
                color = R.color.colorTopAlertRed,
            )

        } else {

            showTopAlert(
                hint = getString(R.string.hint_auto_driving_ready_to_start),
                color = R.color.colorTopAlertBlue
            )

            // GO follows the "ready" alert after DELAY_INTERVAL (5000 ms), unless the route is
            // cleared, a new stop is sent or the ViewModel is cleared before then.
            delayedGoJob?.cancel()
            // Runs in viewModelScope, so it is also cancelled when the ViewModel is cleared.
            delayedGoJob = viewModelScope.launch {
                delay(DELAY_INTERVAL)
                sendStopNameOrGoToIpc(
                    GO_CMD_TO_IPC
                )
            }
        }

        // Both outcomes end the waiting state and cancel the stop-name retries; on success the
        // delayed GO later starts its own publishing job.
        _isWaitingAutoDrivingPreparing.value = false

        // 停止 retry
        sendStationJob?.cancel()
    }

    // 主动触发自动驾驶，传入回调函数处理UI事件。onLogin 登入事件，onRouteSelect 路线选择事件，onDeviceStatus 设备状态事件
    fun handleAutoDriving(
        onLogin: () -> Unit,
        onRouteSelect: () -> Unit,
        onDeviceStatus: () -> Unit,
        isForceSkipCurrentGoal: Boolean = false
    ) {
        // switchDriving 為 false 時無法啟動自駕
        if (vehicleState.value.switchDriving == false) {
            // Only an explicit false blocks start; a null switchDriving passes this check. The
            // hint is shown through the app view model with a 3000 ms delay argument.
            MyApplication.appViewModel.onTriggerAppEvent(
                AppEvent.delayedHintMessage(
                    message = getString(R.string.hint_auto_driving_system_error),
                    colorId = R.color.colorTopAlertRed,
                    delayTime = 3000
                )

            )
            onDeviceStatus() // 處理設備狀態檢查的 UI 事件
            return
        }

        // 檢查是否需要登入
        if (SettingManager.getLoginNeeded(MyApplication.appContext) && !MyApplication.appViewModel.state.value.isLogin) {
            // Login is required only when the setting asks for it and the app state shows the user
            // is not logged in.
            debugLog(TAG, "Auto driving requires login.")
            onLogin() // 處理登入的 UI 事件
            return
        }

        // 所有前置檢查都通過後，繼續處理自駕邏輯
        continueAutoDriving(onRouteSelect, isForceSkipCurrentGoal)
    }

    // 接下来的自驾逻辑（路线选择、启动等）
    fun continueAutoDriving(
        onRouteSelect: () -> Unit,
        isForceSkipCurrentGoal: Boolean = false
    ) {
        // Raised before the route check, so it is set even when no route is found and the flow
        // ends in manual route selection.
        _isAutoDrivingProcess.value = true // 开始准备自动驾驶

        // 如果当前路线已经设定，直接启动自动驾驶
        if (routeState.value.hasRoute) {
            startAutoDriving(onRouteSelect, isForceSkipCurrentGoal)
        } else {
            // 如果没有路线，开始搜索最近的路线
            viewModelScope.launch {
                // 取得當前位置
                val currentLat = gnssState.value.latitude ?: 0.0
                // A missing GNSS fix searches from coordinate 0.0, 0.0.
                val currentLon = gnssState.value.longitude ?: 0.0
                debugLog(TAG, "currentLat=$currentLat, currentLon=$currentLon")

                // 找到最近的路線與站點 (Find nearest route and stop)
                val nearestRoute =
                    RouteHelper.selectNearestRouteWithStop(currentLat, currentLon)
                // When a route is found, its navigation stop list is built starting at the nearest
                // stop index before route state is set, because startAutoDriving reads the next
                // stop from RouteHelper.
                if (nearestRoute != null) {
                    debugLog(
                        TAG,
                        "Auto-selected route: ${nearestRoute.routeName}, Stop: ${nearestRoute.busStop.name}"
                    )

                    // 生成該路線的站點列表 (Generate stop list for the route)
                    RouteHelper.generateNavigationStopList(
                        nearestRoute.routeId,
                        nearestRoute.busStopIndex,
                        false
                    )

                    // 更新 shared view model 路線選擇 (Update shared view model)
                    withContext(Dispatchers.Main) {
                        // The route id is stored as a String, matching the selectRouteId value of
                        // the setRoute event.
                        _routeState.value = _routeState.value.copy(
                            hasRoute = true,
                            selectedRouteName = nearestRoute.routeName,
                            selectedRouteId = nearestRoute.routeId.toString(),
                        )
                        startAutoDriving(onRouteSelect, isForceSkipCurrentGoal)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // No route or stop was found, so the caller's route-selection UI is opened
                        // for manual choice.
                        onRouteSelect() // 沒有找到路線或站點，導向選擇路線進行手動選擇
                    }
                }
            }
        }
    }

    fun tryAutoSelectRoute() {}

    // 开始自动驾驶，传入回调函数处理UI事件
    fun startAutoDriving(
        onRouteSelect: () -> Unit,
        isForceSkipCurrentGoal: Boolean = false
    ) {
        // 取得下一個站點
        val goBusStop = RouteHelper.getNextBusStop(
            isForceSkipCurrentGoal = isForceSkipCurrentGoal,
            leftDistance = planningState.value.leftDistance,
            isArrival = planningState.value.arrived
        )
        // getNextBusStop uses the current planning distance and arrival flag, and
        // isForceSkipCurrentGoal, to choose the stop; a null result means the route has no stop
        // left.
        debugLog(TAG, "goBusStop=${goBusStop?.name}")

        goBusStop?.let {
            // 出發到下個目的地前設置配置
            if (routeStopInfo.value.currentStop == goBusStop.name) {
                // The chosen stop was already dispatched and planned, so the stop name is not
                // resent; only the ready alert is repeated and GO is scheduled again.
                if (stopNameAlreadySendOnce) {

                    debugLog(TAG, "所選站點與當前未完成站點相同，不重覆送站點給自駕")
                    showTopAlert(
                        hint = getString(R.string.hint_auto_driving_ready_to_start),
                        color = R.color.colorTopAlertBlue,
                        isRepeatable = true
                    )

                    delayedGoJob?.cancel()
                    delayedGoJob = viewModelScope.launch {
                        delay(DELAY_INTERVAL)
                        sendStopNameOrGoToIpc(
                            GO_CMD_TO_IPC
                        )
                    }

                    return
                }
            } else {
                // A different stop was chosen, so the next dispatch counts as a fresh send.
                stopNameAlreadySendOnce = false
            }

            // Dispatching through the event sends the stop name and sets the next-stop hint. The
            // waiting flag and the current, next and destination stop names are then updated for
            // the UI.
            onTriggerShareViewModelEvent(ShareViewModelEvent.setNextBusStop(it))
            _isWaitingAutoDrivingPreparing.value = true // 启动准备阶段"開始規劃"
            onTriggerShareViewModelEvent( // ✅ 設定當前站牌
                ShareViewModelEvent.updateRouteStopInfoState(
                    routeStopInfo = RouteStopInfo(
                        currentStop = goBusStop.name,
                        nextStop = RouteHelper.getNextStopNameFromCurrentStop(),
                        destination = RouteHelper.getFinalDestinationName()
                    )
                )
            )
        } ?: run {
            // 沒有下個站點，清除路線選擇 (No next stop, clear route selection)
            onTriggerShareViewModelEvent(ShareViewModelEvent.clearRoutingEvent)

            // With no stop left, the route is cleared and the stop list and stop names are emptied
            // before the route-selection UI is opened.
            RouteHelper.clearNavigationStopList()
            onTriggerShareViewModelEvent( // ✅ 清空站點資訊
                ShareViewModelEvent.updateRouteStopInfoState(
                    routeStopInfo = RouteStopInfo(
                        currentStop = "",
                        nextStop = "",
                        destination = ""
                    )
                )
            )
            onRouteSelect() // 導向選擇路線
        }
    }

    /**
     * 處理E Stop狀態的 UI 語意事件。
     */
    fun handleESTOP() {
        // Shows the emergency-stop hint in red through the app view model with a 10000 ms delay
        // argument.
        MyApplication.appViewModel.onTriggerAppEvent(
            AppEvent.delayedHintMessage(
                message = getString(R.string.hint_e_stop_content_title),
                colorId = R.color.colorTopAlertRed,
                delayTime = 10000
            )
        )
    }

    /**
     * 處理遙控狀態的 UI 語意事件。
     */
    fun handleRemoteControl() {
        debugLog(TAG, "handleRemoteControl")

        // Remote control publishes a speed limit of 0.
        sendLimitedSpeedToIpc(0) // ✅ 遙控模式，限速為 0
    }

    // 发送站点或GO命令到IPC
    private fun sendStopNameOrGoToIpc(
        stopName: String
    ) {
        // GO becomes a Data(true) message, published once on the start topic. Any other name
        // becomes a NextStation message, published up to 20 times at 3 s intervals (about 57 s
        // from first to last), until this job is replaced or cancelled.
        val jsonMsg: String
        if (stopName == GO_CMD_TO_IPC) {
            val data = Data(true)
            jsonMsg = Gson().toJson(data)
        } else {
            val nextStation = NextStation(stopName)
            jsonMsg = Gson().toJson(nextStation)
        }
        sendStationJob?.cancel()
        // Any previous stop or GO send is cancelled first, so a new stop name stops the old
        // retries.
        sendStationJob = CoroutineScope(Dispatchers.IO).launch {

            if (stopName == GO_CMD_TO_IPC) {
                debugLog(TAG, "sendGoCmd to IPC : $jsonMsg")
                _mqttPubRequestFlow.emit(
                    MqttPayload(
                        MQTT_PubTopic_Start,
                        jsonMsg
                    )
                )
            } else {
                // isActive stops further sends once cancelled; the delay also ends the loop, since
                // it throws on cancellation.
                repeat(20) { index ->
                    if (isActive) { // 確保協程未被取消
                        debugLog(TAG, "sendStopName to IPC($index): $stopName")
                        _mqttPubRequestFlow.emit(
                            MqttPayload(
                                MQTT_PubTopic_Next_Station,
                                jsonMsg
                            )
                        )
                        delay(3000)
                    }
                }
            }
        }
    }

    // 發送限速到IPC
    fun sendLimitedSpeedToIpc(
        limitedSpeed: Int
    ) {
        // The limit is serialized as LimitedSpeed JSON and published once on the speed topic; a
        // newer call cancels a send that has not emitted yet.
        val speedData = LimitedSpeed(limitedSpeed)
        val jsonMsg = Gson().toJson(speedData)

        sendLimitedSpeedJob?.cancel()
        sendLimitedSpeedJob = CoroutineScope(Dispatchers.IO).launch {
            if (isActive) {
                debugLog(TAG, "sendLimitedSpeed: ($limitedSpeed)")
                _mqttPubRequestFlow.emit(
                    MqttPayload(
                        MQTT_PubTopic_Limited_Speed,
                        jsonMsg
                    )
                )
            }
        }
    }

    private fun showNextStopHint(stopName: String) {
        // A stop whose name contains 會館 gets the route-finished, returning hint; any other stop
        // gets the heading-to-stop hint.
        val hint = if (stopName.contains("會館")) {
            "已完成路線，即將返回會館"
        } else {
            "準備前往 $stopName"
        }

        showTopAlert(hint, R.color.colorTopAlertBlue)
    }

    // 電子圍籬
    private fun checkFence(lat: Double, lon: Double) {
        // ⚡️ Job 還在執行中 → 直接跳過這次呼叫，不阻塞主程式
        if (fenceCheckJob?.isActive == true) return

        // Runs on the IO dispatcher so the lookup does not block the caller; fenceCheckJob's
        // active state is what the guard above tests.
        fenceCheckJob = CoroutineScope(Dispatchers.IO).launch {
            val now = System.currentTimeMillis()

            // Checked again inside the job because fence data readiness can change between the
            // caller's check and this point.
            if (FenceHelper.fenceDataReady) {
                val triggeredFences = FenceHelper.findAllFences(lat, lon)
                if (triggeredFences.isNotEmpty()) {
                    for (fence in triggeredFences) {
                        debugLog(
                            TAG,
                            "觸發圍籬(${fence.id}) ${fence.name}, alarmType=${fence.alarmType}"
                        )

                        // An alarm message equal to the previous alert is suppressed by
                        // showTopAlert.
                        showTopAlert(
                            hint = fence.alarmMsg.toString(),
                            color = R.color.colorTopAlertRed,
                            delay = 3000
                        )

                        // 發送圍籬限速給自駕
                        debugLog("Fence", "觸發圍籬(${fence.id}) ${fence.name}, 限塑=${fence.limitedSpeed}")
                        // Each matching fence with a speed calls sendLimitedSpeedToIpc, which
                        // cancels the previous speed job, so with several fences an earlier limit
                        // may be cancelled before it is published; a null limitedSpeed sends
                        // nothing.
                        fence.limitedSpeed?.let { speed ->
                            debugLog(TAG, "準備送出限速=$speed km/h")
                            sendLimitedSpeedToIpc(speed)
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards a top alert to the app view model with the given color and display delay, unless
     * the text equals the last one shown and isRepeatable is false.
     */
    private fun showTopAlert(
        hint: String,
        color: Int,
        delay: Int = 3000,
        isRepeatable: Boolean = false,
    ) {
        // 已經顯示過，不重複顯示
        if (lastMsg == hint && !isRepeatable) {
            return
        }

        // Recorded before forwarding, so any identical non-repeatable hint that follows is
        // dropped.
        lastMsg = hint
        MyApplication.appViewModel.onTriggerAppEvent(
            AppEvent.showTopAlertBarEvent(
                message = hint,
                resColorId = color,
                delayTime = delay
            )
        )
    }
}
