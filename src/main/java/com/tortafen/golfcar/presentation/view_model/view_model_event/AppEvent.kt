/*
 * Defines a closed set of app events as subclasses of the sealed AppEvent, so a `when` over an
 * AppEvent can cover every case without an else branch. Data classes carry payloads, and data
 * objects are single-instance signals with no payload.
 */
package com.tortafen.golfcar.presentation.view_model.view_model_event

sealed class AppEvent {

    /**
     * The list itself is nullable, so handlers must tell a null apart from an empty list.
     */
    data class hasUpdateRouteFile(val updateRouteFilePath: List<String>?) : AppEvent()

    data class showToastEvent(val message: String) : AppEvent()

    /**
     * Being a data object, there is one shared instance, and it compares equal only to itself.
     */
    data object showProgressEvent : AppEvent()

    data object dismissProgressEvent : AppEvent()

    data class changeMqttIpEvent(val mqttIp: String) : AppEvent()

    data class voiceHintEvent(val isVoiceHintOn: Boolean) : AppEvent()

    data class showTopAlertBarEvent(val message: String, val resColorId: Int, val delayTime: Int) : AppEvent()

    data class pubMqttRequestEvent(val topic: String, val message: String) : AppEvent()

    data class recvMqttMessageEvent(val topic: String, val message: String) : AppEvent()

    data class delayedHintMessage(val message: String, val colorId: Int, val delayTime: Int): AppEvent()

    data class updateMqttConnectStateEvent(val isConnected: Boolean) : AppEvent()

    data class loginEvent(val isLogin: Boolean) : AppEvent()

    data class updateTimeEvent(val time: String) : AppEvent()

    data class updateEpochEvent(val epoch: Int) : AppEvent()

}
