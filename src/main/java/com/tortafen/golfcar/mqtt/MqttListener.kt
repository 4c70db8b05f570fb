/*
 * Callbacks that MyMqtt raises for incoming messages, connection changes and finished deliveries.
 */
package com.tortafen.golfcar.mqtt

interface MqttListener {
    fun onReceive(topic:String, message:String)
    fun onConnected()
    fun onDisConnected()
    fun onSendSuccess()
}
