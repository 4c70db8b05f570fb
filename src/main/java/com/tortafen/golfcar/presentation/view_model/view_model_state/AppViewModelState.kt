/*
 * Holds one snapshot of UI state: login, logout and progress flags; list, top alert and message
 * dialog contents; MQTT connection status with the last received topic and payload; the clock
 * text; delayed hint, toast and top alert bar settings; route file paths; and the voice hint
 * switch. Every field has a default, so a no-argument instance is the starting state.
 */
package com.tortafen.golfcar.presentation.view_model.view_model_state

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.common.SettingManager

/**
 * Only the voice hint default is read from stored settings, through SettingManager with the
 * application context, when an instance is built. copy() reuses the current value instead of
 * reading it again.
 */
data class AppViewModelState(
    //============== Login ==============
    var isLogin: Boolean = false,
    var isLogout: Boolean = false,
    var isProgress: Boolean = false,
    //===================================





//============= List Dialog =============
    var isShowListDialog: Boolean = false,
    var listDialogTitle: String = "",
    var listDialogData: List<String> = emptyList(),
//=======================================


//====== Top Alert Dialog ======
    var isShowTopAlertDialog: Boolean = false,
    var topAlertDialogString: String = "",
//==============================

//====== Message Dialog ======
    var isShowMessageDialog: Boolean = false,
//============================

//============= MQTT ==============

    var isMqttConnected: Boolean = false,//MQTT是否連接成功
    var isMqttRcvMessage: Boolean = false,
    var mqttRcvTopic: String = "",
    var mqttRcvMessage: String = "",
//===================================

    var epoch: Int = 0,
    var currentTime: String = "--:--",


//====== delayed text hint ======
    var delayedHintMessage: String = "",
    var delayedHintColorId: Int = 0,
    var delayedHintTime: Int = 0,
//===============================

    //============= toast message ==============
    var toastMsg: String = "",
    //==========================================

    //====== top alert bar ======
    var topAlertBarMsg: String = "",
    var topAlertBarDelayTime: Int = 0,
    var topAlertBarColor: Int = 0,
    //===========================

    var updateRouteFilePath: List<String>? = null,

    var isVoiceHintOn :Boolean = SettingManager.getVoiceHintOnOFF(MyApplication.appContext)
)
