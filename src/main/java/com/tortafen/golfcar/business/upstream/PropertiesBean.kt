/*
 * Holds one alarm property record decoded from JSON; every field is nullable and defaults to null,
 * so a missing key leaves null instead of failing.
 */
package com.tortafen.golfcar.business.upstream

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Gson and kotlinx.serialization both handle this class, and each SerializedName value matches its
 * property name, so both libraries use the same JSON keys.
 */
@Serializable
data class PropertiesBean(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("alarmType") val alarmType: Int? = null,
    @SerializedName("fenceId") val fenceId: Int? = null,
    @SerializedName("keepTime") val keepTime: Int? = null,
    @SerializedName("alarmLevel") val alarmLevel: Int? = null,
    @SerializedName("remark") val remark: String? = null,
    @SerializedName("alarmMsg") val alarmMsg: String? = null,
    @SerializedName("popupTime") val popupTime: Int? = null,
    @SerializedName("speedbuffer") val speedbuffer: Int? = null
)
