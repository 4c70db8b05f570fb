/*
 * Holds device configuration that Gson reads from JSON, with each key fixed by @SerializedName.
 * Every field is nullable and defaults to null, so a key missing from the payload leaves its value
 * null and callers must supply their own fallback.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

/**
 * This is a plain class, not a data class, so equality is by reference and there is no copy(). The
 * annotated names match the property names, so renaming a property keeps the JSON key unchanged.
 * Only cameraId is a var and can be reassigned after parsing.
 */
class Settings(
    @SerializedName("hardwareId")
    val hardwareId: String? = null,
    @SerializedName("licensePlate")
    val licensePlate: String? = null,
    @SerializedName("videoInput")
    val videoInput: Boolean? = null,
    @SerializedName("alarmOnOff")
    val alarmOnOff: Boolean? = null,
    @SerializedName("alarmInterval")
    val alarmInterval: Int? = null,
    @SerializedName("alarmCountCritical")
    val alarmCountCritical: Int? = null,
    @SerializedName("alarmCountGeneral")
    val alarmCountGeneral: Int? = null,
    @SerializedName("vponIp")
    val vponIp: String? = null,
    @SerializedName("eventSpeedThreshold")
    val eventSpeedThreshold: Int? = null,
    @SerializedName("uploadCarBuildInGPS")
    val uploadCarBuildInGPS: Boolean? = null,
    @SerializedName("openVideoWhenBoot")
    val openVideoWhenBoot: Boolean? = null,
    @SerializedName("uploadRawDataGps")
    val uploadRawDataGps: Boolean? = null,

    // 超速提醒速度
    @SerializedName("overSpeedLimit")
    val overSpeedLimit: Int? = null,
    // 測速照相
    @SerializedName("speedCamera")
    val speedCamera: Boolean? = null,
    @SerializedName("cameraId")
    var cameraId: Int? = null,
    // 車安觸發距離
    @SerializedName("ldwTriggerDistance")
    val ldwTriggerDistance: Int? = null,
    // 啟用道路比對
    @SerializedName("useMatchingGps")
    val useMatchingGps: Boolean? = null,
    @SerializedName("openGpsLog")
    val openGpsLog: Boolean? = null,
    // 任務目的地
    @SerializedName("missionDestination")
    val missionDestination: String? = null,

    @SerializedName("useEngineLivedataLocation")
    val useEngineLivedataLocation: Boolean? = null,
    @SerializedName("allowUploadGpsInBackground")
    val allowUploadGpsInBackground: Boolean? = null,
    @SerializedName("uploadGpsOnlyLogin")
    val uploadGpsOnlyLogin: Boolean? = null
)
