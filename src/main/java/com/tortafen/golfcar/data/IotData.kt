/*
 * Models a device status record read and written as JSON with Gson, keyed by id and pk, with
 * optional app, network, connection and upload fields.
 */
package com.tortafen.golfcar.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Only id and pk must be passed to the constructor; every other field defaults to null, except
 * isForceUpdate, which defaults to false, and is a var, so it can be reassigned after
 * construction.
 */
class IotData (
    @SerializedName("uploadTime")
    var uploadTime: String? = null,
    @SerializedName("id")
    val id: String,
    @SerializedName("pk")
    val pk: String,
    @SerializedName("packageName")
    var packageName: String? = null,
    @SerializedName("deviceIp")
    var deviceIp: String? = null,
    @SerializedName("appVersion")
    var appVersion: String? = null,
    @SerializedName("isForceUpdate")
    var isForceUpdate: Boolean? = false,
    @SerializedName("vponMqttConnected")
    var vponMqttConnected: Boolean? = null,
    @SerializedName("settings")
    var settings: Settings? = null,
    @SerializedName("connectedDevice")
    var connectedDevice: ArrayList<ConnectedDevice>? = null,
    @SerializedName("uploadCANStatus")
    var uploadCANStatus: String? = null,
    @SerializedName("sasuri")
    var sasuri: String? = null
)
