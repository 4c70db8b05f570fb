package com.tortafen.golfcar.business.upstream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @param latitude 緯度
 * @param longitude 經度
 * @param speed 速度
 * @param course 軌跡
 * @param epoch 定位時間
 */
@Serializable
data class GpsBean(
    @SerialName(value = "LATITUDE") var latitude: Int? = null,
    @SerialName(value = "LONGITUDE") var longitude: Int? = null,
    @SerialName(value = "SPEED") var speed: Int? = null,
    @SerialName(value = "COURSE") var course: Int? = null,
    @SerialName(value = "EPOCH") var epoch: Long? = null,

    @SerialName(value = "RoadName") var roadName: String? = null,
    @SerialName(value = "RoadLimit") var roadLimit: Int? = null,
    @SerialName(value = "RoadKindId") var roadKindId: Int? = null
)
