/*
 * Keeps the app's UI state as one Compose-observable value and turns each AppEvent into either a
 * state change or an emission on one of two shared flows. Every state-changing branch assigns a
 * whole new AppViewModelState copy, so readers see one new object per event. IP changes and
 * publish requests are not applied here. They are emitted on mqttIpFlow and mqttPubRequestFlow for
 * collectors elsewhere. The top alert bar branch also speaks its message when voice hints are on
 * in the current state.
 */
package com.tortafen.golfcar.presentation.view_model

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.tortafen.golfcar.HciTtsHelper
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.data.MqttPayload
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_state.AppViewModelState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    /**
     * The value is replaced through copy() and never mutated in place, so observers notice a
     * change only when a new copy is assigned.
     */
    val state = mutableStateOf(AppViewModelState())

    /**
     * With no replay, a collector that subscribes late misses earlier requests, and a payload
     * emitted while nobody collects is dropped. The one extra slot lets a single emit go through
     * before a slow collector catches up. After that, emit suspends.
     */
    val mqttPubRequestFlow = MutableSharedFlow<MqttPayload>(
        replay = 0,
        extraBufferCapacity = 1,
    )

    /**
     * Follows the same buffering rules as mqttPubRequestFlow, but carries the new broker IP
     * string.
     */
    val mqttIpFlow = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
    )


    /**
     * Each state-changing branch reads state.value and assigns a copy, so fields a branch does not
     * name keep their previous values.
     */
    fun onTriggerAppEvent(event: AppEvent) {

        when (event) {
            is AppEvent.loginEvent -> {
                state.value = state.value.copy(
                    isLogin = event.isLogin
                )
            }

            is AppEvent.hasUpdateRouteFile -> {
                state.value = state.value.copy(
                    updateRouteFilePath = event.updateRouteFilePath
                )
            }

            is AppEvent.showToastEvent -> {
                state.value = state.value.copy(
                    toastMsg = event.message
                )
            }

            is AppEvent.updateMqttConnectStateEvent -> {
                DebugHelper.debugLog(
                    "AppEvent",
                    "updateMqttConnectStateEvent: isConnected=${event.isConnected}"
                )
                state.value = state.value.copy(
                    isMqttConnected = event.isConnected
                )
            }

            is AppEvent.changeMqttIpEvent -> {
                DebugHelper.debugLog(
                    "AppEvent",
                    "changeMqttIpEvent: mqttIp=${event.mqttIp}"
                )
                // emit can suspend, so it runs in a new IO coroutine. This call returns before
                // collectors receive the IP, and the scope is not tied to the ViewModel's
                // lifecycle.
                CoroutineScope(Dispatchers.IO).launch {
                    mqttIpFlow.emit(event.mqttIp)
                }
            }

            is AppEvent.pubMqttRequestEvent -> {
                DebugHelper.debugLog(
                    "AppEvent",
                    "pubMqttRequestEvent: topic=${event.topic}, message=${event.message}"
                )
                // Packs topic and message into an MqttPayload and emits it off the caller's
                // thread, the same fire-and-forget pattern as the IP change.
                CoroutineScope(Dispatchers.IO).launch {
                    mqttPubRequestFlow.emit(
                        MqttPayload(
                            event.topic,
                            event.message
                        )
                    )
                }
            }

            is AppEvent.recvMqttMessageEvent -> {
                // isMqttRcvMessage is only ever set to true in this class; clearing it happens
                // outside.
                state.value = state.value.copy(
                    isMqttRcvMessage = true,
                    mqttRcvTopic = event.topic,
                    mqttRcvMessage = event.message
                )
            }

            is AppEvent.showProgressEvent -> {
                showProgress()
            }

            is AppEvent.dismissProgressEvent -> {
                dismissProgress()
            }

            is AppEvent.updateEpochEvent -> {
                state.value = state.value.copy(
                    epoch = event.epoch
                )
            }

            is AppEvent.updateTimeEvent -> {
                state.value = state.value.copy(
                    currentTime = event.time
                )
            }

            is AppEvent.delayedHintMessage -> {
                // Sets message, color id and delay in one copy, so readers see all three change
                // together.
                state.value = state.value.copy(
                    delayedHintMessage = event.message,
                    delayedHintColorId = event.colorId,
                    delayedHintTime = event.delayTime
                )
            }

            is AppEvent.showTopAlertBarEvent -> {
                DebugHelper.debugLog(
                    "AppEvent",
                    "showTopAlertBarEvent: message=${event.message}, color=${event.resColorId}, delayTime=${event.delayTime}"
                )
                // Alert text, duration and color are committed before speech starts.
                state.value = state.value.copy(
                    topAlertBarMsg = event.message,
                    topAlertBarDelayTime = event.delayTime,
                    topAlertBarColor = event.resColorId
                )

                // Reads the state just copied. This branch leaves isVoiceHintOn alone, so the
                // value comes from the latest voiceHintEvent.
                if (state.value.isVoiceHintOn) {
                    HciTtsHelper.play(event.message)
                }
            }

            is AppEvent.voiceHintEvent -> {
                // 處理語音提示事件
                state.value = state.value.copy(
                    isVoiceHintOn = event.isVoiceHintOn
                )
            }
        }

    }

    /**
     * Only touches isProgress; every other field is carried over unchanged.
     */
    private fun showProgress() {
        state.value = state.value.copy(
            isProgress = true
        )
    }

    /**
     * Calling this when progress is already hidden assigns a copy equal to the current state.
     */
    private fun dismissProgress() {
        state.value = state.value.copy(
            isProgress = false
        )
    }
}
