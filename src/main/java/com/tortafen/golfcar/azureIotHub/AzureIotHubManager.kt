/*
 * Holds at most one DeviceClient. It opens the client over the configured protocol with a retry
 * policy, a connection-status listener, a cloud-to-device message handler and a direct-method
 * handler. Status changes and received message text are forwarded to the registered IotCallback,
 * which is looked up each time an event arrives; when none is set, the event is skipped. Counters
 * track sent, confirmed, failed and received messages, and they are updated from the SDK's
 * callback invocations.
 */
package com.tortafen.golfcar.azureIotHub

import com.tortafen.golfcar.common.DebugHelper.debugLog
import com.microsoft.azure.sdk.iot.device.ConnectionStatusChangeContext
import com.microsoft.azure.sdk.iot.device.DeviceClient
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult
import com.microsoft.azure.sdk.iot.device.Message
import com.microsoft.azure.sdk.iot.device.MessageCallback
import com.microsoft.azure.sdk.iot.device.MessageSentCallback
import com.microsoft.azure.sdk.iot.device.exceptions.IotHubClientException
import com.microsoft.azure.sdk.iot.device.transport.ExponentialBackoffWithJitter
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodPayload
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.microsoft.azure.sdk.iot.device.twin.MethodCallback

object AzureIotHubManager {
    private val TAG: String = "AzureIotHubManager"

    private var callback: IotCallback? = null
    private var mDeviceClient: DeviceClient? = null
    /**
     * Read only when initAzureIotClient builds the client, so a change takes effect on the next
     * init.
     */
    var protocol: IotHubClientProtocol = IotHubClientProtocol.AMQPS

    // HTTP status codes to indicate result of particular method's execution
    private const val METHOD_SUCCESS = 200
    private const val METHOD_NOT_DEFINED = 404

    /**
     * Arguments are retry count, minimum backoff ms, maximum backoff ms, delta backoff ms and
     * first-fast-retry. The effect is effectively unlimited retries spaced between 10 and 30
     * seconds.
     */
    private val customRetryPolicy = ExponentialBackoffWithJitter(
        Int.MAX_VALUE, 10000, 30000, 100, false
    )

    fun setCallback(cb: IotCallback) {
        callback = cb
    }

    fun initAzureIotClient(connString: String) {
        debugLog(TAG, "initAzureIotClient")
        // The constructor is outside the try, so its exceptions reach the caller, and the new
        // client replaces any previous one without closing it.
        mDeviceClient = DeviceClient(connString, protocol)
        try {
            mDeviceClient?.apply {
                // The status listener and retry policy are set before open(true), so the opening
                // and its retries are reported. The message and method handlers are registered
                // only after the connection is up.
                setConnectionStatusChangeCallback(IotHubConnectionStatusChangeCallbackLogger(), null)
                setRetryPolicy(customRetryPolicy)
                open(true)
                setMessageCallback(ReceiveMessageCallback(), null)
                subscribeToMethods(DirectMethodCallback(), null)
            }
        } catch (ex: Exception) {
            debugLog(TAG, "Exception while opening IoTHub connection: $ex")
            // After a failed open the client is closed and nulled, so getDeviceClient returns null
            // and sends are skipped.
            closeCurrentClient()
            debugLog(TAG, "Shutting down...")
        }
    }

    fun closeCurrentClient() {
        mDeviceClient?.apply {
            try {
                close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // The reference is cleared even when close throws.
            mDeviceClient = null
        }
    }

    private class IotHubConnectionStatusChangeCallbackLogger :
        IotHubConnectionStatusChangeCallback {
        override fun onStatusChanged(connectionStatusChangeContext: ConnectionStatusChangeContext) {
            debugLog(TAG, "CONNECTION STATUS UPDATE: " + connectionStatusChangeContext.newStatus)
            debugLog(
                TAG,
                "CONNECTION STATUS REASON: " + connectionStatusChangeContext.newStatusReason
            )

            // Only these three statuses are forwarded to the callback; any other status is only
            // logged.
            if (connectionStatusChangeContext.newStatus == IotHubConnectionStatus.DISCONNECTED) {
                debugLog(
                    TAG,
                    "IotHubConnectionStatus.DISCONNECTED"
                )
                callback?.connectState(IotHubConnectionStatus.DISCONNECTED)
            } else if (connectionStatusChangeContext.newStatus == IotHubConnectionStatus.DISCONNECTED_RETRYING) {
                debugLog(
                    TAG,
                    "IotHubConnectionStatus.DISCONNECTED_RETRYING"
                )
                callback?.connectState(IotHubConnectionStatus.DISCONNECTED_RETRYING)
            } else if (connectionStatusChangeContext.newStatus == IotHubConnectionStatus.CONNECTED) {
                debugLog(
                    TAG,
                    "IotHubConnectionStatus.CONNECTED"
                )
                callback?.connectState(IotHubConnectionStatus.CONNECTED)
            }
        }
    }

    var sendMessage: Message? = null
    private var msgSentCount = 0
    private var receiptsConfirmedCount = 0
    private var sendFailuresCount = 0
    private var msgReceivedCount = 0

    fun sendMessage(msgStr: String) {
        try {
            // The most recent message object stays in the public sendMessage field.
            sendMessage = Message(msgStr)
            debugLog(TAG, "Message Sent: $msgStr")

            val eventCallback: MessageSentCallback = SentMessageCallback()
            // The current send count is passed as the callback context. The counter advances after
            // each send attempt.
            mDeviceClient?.sendEventAsync(sendMessage, eventCallback, msgSentCount)
            msgSentCount++

        } catch (e: Exception) {
            debugLog(TAG, "Exception while sending event: $e")
        }
    }

    fun getDeviceClient(): DeviceClient? {
        return mDeviceClient
    }

    private class SentMessageCallback : MessageSentCallback {
        override fun onMessageSent(
            message: Message, exception: IotHubClientException?,
            callbackContext: Any?
        ) {
            if (exception == null) {
                debugLog(
                    TAG,
                    "IoT Hub responded to message " + message.messageId + " with status OK"
                )
                // Confirmations and failures are counted separately from the send count, so the
                // difference shows sends that are still unanswered.
                receiptsConfirmedCount++
                debugLog(TAG, "receiptsConfirmedCount = $receiptsConfirmedCount")
            } else {
                debugLog(
                    TAG,
                    "IoT Hub responded to message " + message.messageId + " with status " + exception.statusCode.name
                )
                sendFailuresCount++
                debugLog(TAG, "sendFailuresCount = $sendFailuresCount")
            }
        }
    }

    private class ReceiveMessageCallback : MessageCallback {
        override fun onCloudToDeviceMessageReceived(
            message: Message,
            callbackContext: Any?
        ): IotHubMessageResult {
            // The payload is decoded with the SDK's default IoT Hub charset before being passed on
            // as text.
            val data = String(message.bytes, Message.DEFAULT_IOTHUB_MESSAGE_CHARSET)
            msgReceivedCount++
            debugLog(TAG, "msgReceivedCount = $msgReceivedCount")
            callback?.receiveMsg(data)
            // Returning COMPLETE acknowledges the message to the hub whether or not a callback
            // handled it.
            return IotHubMessageResult.COMPLETE
        }
    }

    private class DirectMethodCallback : MethodCallback {
        override fun onMethodInvoked(
            methodName: String,
            methodPayload: DirectMethodPayload?,
            context: Any?
        ): DirectMethodResponse {
            // Only "performAction" answers 200, with a null payload; every other method name gets
            // 404, and the request payload is never read.
            return if (methodName == "performAction") {
                DirectMethodResponse(METHOD_SUCCESS, null)
            } else {
                DirectMethodResponse(METHOD_NOT_DEFINED, null)
            }
        }
    }
}
