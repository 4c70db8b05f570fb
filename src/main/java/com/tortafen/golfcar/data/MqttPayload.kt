/*
 * Pairs an MQTT message body with its topic, which may be null.
 */
package com.tortafen.golfcar.data

data class MqttPayload(
    val topic: String?,
    val message: String
)
