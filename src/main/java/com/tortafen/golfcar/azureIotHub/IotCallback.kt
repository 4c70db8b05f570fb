/*
 * Receives decoded cloud-to-device messages and connection status changes from AzureIotHubManager.
 */
package com.tortafen.golfcar.azureIotHub

import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus

interface IotCallback {
    fun receiveMsg(msg: String)
    fun connectState(state: IotHubConnectionStatus)
}
