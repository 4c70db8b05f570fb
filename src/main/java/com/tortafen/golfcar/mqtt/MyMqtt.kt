/*
 * Wraps one Paho Android MQTT client and forwards its events to an MqttListener. connectMqtt
 * closes any existing client, builds a new one with a fresh timestamp ID, installs a callback that
 * relays connect, loss, message and delivery events, then starts an asynchronous connect. The
 * nullable client field is the only shared state: close() disconnects, unregisters service
 * resources and sets it to null. publishMsg and subscribeTopic do nothing unless connected, so
 * callers should use them after onConnected.
 */
package com.tortafen.golfcar.mqtt

import android.content.Context
import com.tortafen.golfcar.common.DebugHelper
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class MyMqtt(private val mqttListener: MqttListener) {
    private val TAG = "MyMqtt"
    private var client: MqttAndroidClient? = null
    private var clientId = "client_" + System.currentTimeMillis() // 以時間戳產生 ID

    /** 檢查當前是否已連接 */
    fun isConnected(): Boolean {
        // Returns false both when the link is down and when client is null, which is the case
        // before connectMqtt and after close().
        return client?.isConnected == true
    }

    private fun getConnectOptions(): MqttConnectOptions {
        return MqttConnectOptions().apply {
            // With a clean session the broker keeps no subscriptions between connections, so
            // topics must be subscribed again after each connect.
            isCleanSession = true
            // Paho takes both values in seconds: 10 s to connect and a 20 s keep-alive ping.
            connectionTimeout = 10
            keepAliveInterval = 20
        }
    }

    fun connectMqtt(context: Context, url: String) {
        // 如果已存在 client，先徹底關閉並釋放，確保乾淨的開始。
        if (client != null) {
            DebugHelper.debugLog(TAG, "Client already exists. Disconnecting before creating a new one.")
            close() // 使用 close() 進行徹底清理
        }

        DebugHelper.debugLog(TAG, "connectMqtt $url")

        // Each connect gets a new ID such as "client_" followed by the current millisecond time.
        clientId = "client_" + System.currentTimeMillis()

        // The application context is used so the client does not keep an Activity alive.
        client = MqttAndroidClient(context.applicationContext, url, clientId).apply {
            setCallback(object : MqttCallbackExtended {
                // Both first connections and reconnects map to the same onConnected call.
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    DebugHelper.debugLog(TAG, if (reconnect) "MQTT Reconnected" else "MQTT Connected")
                    mqttListener.onConnected()
                }

                override fun connectionLost(cause: Throwable?) {
                    DebugHelper.debugLog(TAG, "connectionLost: ${cause?.message}")
                    mqttListener.onDisConnected()
                }

                override fun messageArrived(topic: String, message: MqttMessage?) {
                    message?.let {
                        // Null messages are dropped, and the payload is decoded as UTF-8.
                        mqttListener.onReceive(topic, String(it.payload, Charsets.UTF_8))
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    // Fires once per delivered publish, but the token is not passed on, so the
                    // listener cannot tell which message finished.
                    mqttListener.onSendSuccess()
                }
            })
        }

        try {
            // connect() returns immediately, and success is reported through connectComplete
            // rather than onSuccess.
            client?.connect(getConnectOptions(), null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    // 連線成功訊息由 connectComplete 回呼處理
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    DebugHelper.debugLog(TAG, "MQTT Connect Failed: ${exception?.message}")
                    // Cleanup runs before the listener is told, so isConnected() is already false
                    // inside onDisConnected.
                    close() // 失敗時直接清理
                    mqttListener.onDisConnected()
                }
            })
        } catch (e: MqttException) {
            DebugHelper.debugLog(TAG, "MQTT Connect Exception: ${e.message}")
            close() // 例外時直接清理
            mqttListener.onDisConnected()
        }
    }

    /**
     * 【重要】斷開網路連線，但不釋放資源。
     * 這個函數可以安全地被多次呼叫。
     */
    fun disconnect() {
        if (isConnected()) {
            try {
                // The 0 ms quiesce timeout means in-flight work is not waited for, and the client
                // object stays allocated.
                client?.disconnect(0L) // 發起斷線
            } catch (e: MqttException) {
                DebugHelper.debugLog(TAG, "MQTT disconnect exception: ${e.message}")
            }
        }
    }

    /**
     * 【徹底清理】斷開連線並釋放所有資源 (Service, Threads, etc.)。
     */
    fun close() {
        // 1. 首先，確保先執行普通的斷線
        disconnect()

        // 2. 接著，明確地取消註冊並釋放所有與 Service 相關的資源。
        try {
            // 解除註冊 BroadcastReceiver
            client?.unregisterResources()
            DebugHelper.debugLog(TAG, "MQTT resources unregistered.")
        } catch (e: Exception) {
            // 如果已經解除註冊，這裡可能拋出例外，僅記錄
            DebugHelper.debugLog(TAG, "unregisterResources failed, might be expected: ${e.message}")
        }

        // Each cleanup step has its own try, so a failure in one still lets the next step and the
        // null assignment run.
        try {
            // 關閉客戶端實例，釋放物件
            client?.close()
            DebugHelper.debugLog(TAG, "MQTT client closed.")
        } catch (e: Exception) {
            // 同樣地，如果實例已經被關閉，也可能拋出例外，僅記錄
            DebugHelper.debugLog(TAG, "client.close() failed, might be expected: ${e.message}")
        }
        // From here, publishMsg and subscribeTopic are no-ops until connectMqtt is called again.
        client = null // 將參考設為 null，準備進行垃圾回收
    }

    /**
     * 發布訊息到指定主題 (只在已連接狀態下執行)
     */
    fun publishMsg(topic: String, msg: String, qos: Int = 0) {
        if (isConnected()) {
            // toByteArray() encodes as UTF-8, matching the decoding in messageArrived, and the
            // retained flag is off.
            client?.publish(topic, msg.toByteArray(), qos, false)
        }
    }

    /**
     * 訂閱指定主題 (只在已連接狀態下執行)
     */
    fun subscribeTopic(topic: String, qos: Int = 0) {
        if (isConnected()) {
            // QoS defaults to 0, so delivery is at most once.
            client?.subscribe(topic, qos)
        }
    }
}
