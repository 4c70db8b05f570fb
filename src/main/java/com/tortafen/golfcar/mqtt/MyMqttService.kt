/*
 * Keeps an MQTT connection alive inside a foreground service and links it to the app's view
 * models. A start action connects to MQTT_URL and posts the notification, and a stop action closes
 * the client and stops the service. As listener, the service subscribes to six topics once
 * connected, schedules a delayed retry after a disconnect, and parses incoming JSON by topic into
 * SharedViewModel events. Publish requests from two view-model flows are sent through the same
 * client, and an IP change rebuilds MQTT_URL and reconnects. The isServiceStopped flag is read by
 * the start, reconnect and publish paths, so setting it holds all of them back.
 */
package com.tortafen.golfcar.mqtt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.ACTION_START_SERVICE
import com.tortafen.golfcar.data.ACTION_STOP_SERVICE
import com.tortafen.golfcar.data.DestinationInfo
import com.tortafen.golfcar.data.DeviceHealth
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.MQTT_NOTIFICATION_CHANNEL_ID
import com.tortafen.golfcar.data.MQTT_NOTIFICATION_CHANNEL_NAME
import com.tortafen.golfcar.data.MQTT_NOTIFICATION_ID
import com.tortafen.golfcar.data.MQTT_SubTopic_GNSS_Data
import com.tortafen.golfcar.data.MQTT_SubTopic_Objects_Detection
import com.tortafen.golfcar.data.MQTT_SubTopic_Planning_Result
import com.tortafen.golfcar.data.MQTT_SubTopic_Planning_State
import com.tortafen.golfcar.data.MQTT_SubTopic_Vehicle_Health
import com.tortafen.golfcar.data.MQTT_SubTopic_Vehicle_State
import com.tortafen.golfcar.data.PlanningResult
import com.tortafen.golfcar.data.VehicleState
import com.tortafen.golfcar.data.port
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.FileViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.getKoin

/**
 * Implements MqttListener, so onConnected, onDisConnected, onReceive and onSendSuccess are where
 * the client's events enter the service.
 */
class MyMqttService : LifecycleService(), MqttListener {
    val TAG = javaClass.simpleName

    /**
     * Built in onCreate with this service passed in; the null-safe calls elsewhere only skip work
     * if it has not been built.
     */
    var myMqtt: MyMqtt? = null

    /**
     * The view models are looked up from Koin on first access, not when the service object is
     * constructed.
     */
    private val appViewModel: AppViewModel by lazy {
        getKoin().get<AppViewModel>()
    }

    private val sharedViewModel: SharedViewModel by lazy {
        getKoin().get<SharedViewModel>()
    }

    private val fileViewModel: FileViewModel by lazy {
        getKoin().get<FileViewModel>()
    }

    //region Variables
    val defaultIp = SettingManager.getMqttIp(MyApplication.appContext)
    var MQTT_URL: String = "tcp://${defaultIp}:$port"

    /**
     * Set by stop and onDestroy, cleared only by a start action; the reconnect, publish and
     * IP-change paths all check it before touching the client.
     */
    private var isServiceStopped = false
    /**
     * Holds the newest startId, which stopAndRelease hands to stopSelfResult.
     */
    private val lastStartId = AtomicInteger(0)
    /**
     * At most one pending reconnect; tryReconnect will not launch another while this one is
     * active.
     */
    private var reconnectJob: Job? = null
    private var mqttIpJob: Job? = null

    private val notificationBuilder by lazy {
        NotificationCompat.Builder(this, MQTT_NOTIFICATION_CHANNEL_ID).apply {
            setContentTitle("golfCar")
            setSmallIcon(R.mipmap.ic_launcher)
        }
    }

    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    //endregion

    override fun onCreate() {
        DebugHelper.debugLog(TAG, "onCreate")
        super.onCreate()
        myMqtt = MyMqtt(this@MyMqttService)
        observePubRequest()
        observeMqttIpChange()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before the action is handled, so the stop branch compares against this same
        // call's id.
        lastStartId.set(startId)
        DebugHelper.debugLog(TAG, "onStartCommand received. Action: ${intent?.action}, startId: $startId")

        intent?.let {
            when (it.action) {
                ACTION_START_SERVICE -> {
                    // Cleared first because startForegroundService returns early while the flag is
                    // set.
                    isServiceStopped = false
                    startForegroundService()
                }

                ACTION_STOP_SERVICE -> {
                    // Set before closing so a disconnect callback, or a reconnect coroutine waking
                    // from its delay, sees the service as stopped and does not connect again.
                    isServiceStopped = true
                    DebugHelper.debugLog(TAG, "Handling STOP. Comparing lastStartId (${lastStartId.get()}) with current startId ($startId)")

                    if (startId == lastStartId.get()) {
                        DebugHelper.debugLog(TAG, "startId matches. Stopping service.")
                        stopAndRelease()
                    } else {
                        DebugHelper.debugLog(TAG, "startId does not match. Ignoring stop request as a new start command was received.")
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Starts the connection first, then makes sure the channel exists, since on Android 8 and
     * later a notification needs its channel before startForeground can post it.
     */
    private fun startForegroundService() {
        if (isServiceStopped) {
            DebugHelper.debugLog(TAG, "Service was stopped, not starting MQTT.")
            return
        }
        DebugHelper.debugLog(TAG, "startForegroundService with $MQTT_URL")
        myMqtt?.connectMqtt(this, MQTT_URL)

        createNotificationChannel()
        startForeground(MQTT_NOTIFICATION_ID, notificationBuilder.build())
    }

    private fun stopAndRelease() {
        myMqtt?.close()
        notificationManager.cancel(MQTT_NOTIFICATION_ID)
        // Passing true removes the notification together with the foreground state.
        stopForeground(true) // 使用 stopForeground 確保移除通知
        DebugHelper.debugLog(TAG, "Service Stopped")

        // 使用最後一次的 startId 來停止服務
        stopSelfResult(lastStartId.get())
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound; creating a channel with an existing
        // id does not add a second one.
        val channel = NotificationChannel(MQTT_NOTIFICATION_CHANNEL_ID, MQTT_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
    }

    override fun onConnected() {
        DebugHelper.debugLog(TAG, "onConnected")
        fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "-----\n${Utility.getCurTime()}: mqtt Connected\n-----")
        Toast.makeText(this, "MQTT連線成功", Toast.LENGTH_SHORT).show()
        // A successful connect cancels any retry still waiting in its delay.
        reconnectJob?.cancel()
        appViewModel.onTriggerAppEvent(AppEvent.recvMqttMessageEvent("System", "MQTT連線成功"))
        sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.isMqttConnect(true))
        myMqtt?.let {
            // All topics use QoS 0, delivery at most once.
            it.subscribeTopic(MQTT_SubTopic_GNSS_Data, 0)
            it.subscribeTopic(MQTT_SubTopic_Vehicle_State, 0)
            it.subscribeTopic(MQTT_SubTopic_Vehicle_Health, 0)
            it.subscribeTopic(MQTT_SubTopic_Objects_Detection, 0)
            // Objects_Detection has no branch in onReceive, so its messages are only written to
            // the log.
            it.subscribeTopic(MQTT_SubTopic_Planning_State, 0)
            it.subscribeTopic(MQTT_SubTopic_Planning_Result, 0)
            DebugHelper.debugLog(TAG, "MQTT Subscribed to topics")
        }
    }

    override fun onDisConnected() {
        DebugHelper.debugLog(TAG, "onDisConnected $MQTT_URL")
        fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "-----\n${Utility.getCurTime()}: mqtt DisConnected\n-----")
        appViewModel.onTriggerAppEvent(AppEvent.recvMqttMessageEvent("System", "MQTT連線失敗"))
        sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.isMqttConnect(false))
        // No retry is scheduled once a stop or destroy has set the flag.
        if (!isServiceStopped) {
            tryReconnect()
        }
    }

    /**
     * Each job makes one attempt; another attempt happens only if onDisConnected is called again
     * after the job has finished.
     */
    private fun tryReconnect() {
        if (reconnectJob?.isActive == true || isServiceStopped) return

        reconnectJob = lifecycleScope.launch {
            delay(5000) // Wait for 5 seconds before reconnecting
            // Check again inside the coroutine
            if (!isServiceStopped && myMqtt?.isConnected() == false) {
                DebugHelper.debugLog(TAG, "Attempting to reconnect...")
                myMqtt?.connectMqtt(this@MyMqttService, MQTT_URL)
            }
        }
    }

    override fun onReceive(topic: String, jsonString: String) {
        // Every message is logged with its raw payload before it is parsed.
        fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "${Utility.getCurTime()}: mqtt recv: Topic: ${topic}, Message: $jsonString")

        // An unlisted topic is only written to the log and raises no event.
        when (topic) {
            MQTT_SubTopic_GNSS_Data -> {
                // 定位：GNSS data
                val data = try {
                    // Gson returns null for empty input, so the !! turns that case into an
                    // exception and sends it down the same error path as malformed JSON.
                    Gson().fromJson(jsonString, GnssData::class.java)!!
                } catch (e: Exception) {
                    DebugHelper.debugLog(TAG, "Error parsing GNSS Data: ${e.message}")
                    fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "${Utility.getCurTime()}: Error parsing GNSS Data: ${e.message}")
                    // Returns from onReceive, so a bad payload raises no event and the previous
                    // state stays in place.
                    return
                }
                sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.updatePosition(data))
            }

            MQTT_SubTopic_Planning_Result -> {
                // 取得path planning結果
                val result = try {
                    Gson().fromJson(jsonString, PlanningResult::class.java)!!
                } catch (e: Exception) {
                    DebugHelper.debugLog(TAG, "Error parsing Planning Result: ${e.message}")
                    fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "${Utility.getCurTime()}: Error parsing Planning Result: ${e.message}")
                    return
                }
                sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.updatePlanningResult(result))
            }

            MQTT_SubTopic_Planning_State -> {
                // 取得path planning Info
                val info = try {
                    Gson().fromJson(jsonString, DestinationInfo::class.java)!!
                } catch (e: Exception) {
                    DebugHelper.debugLog(TAG, "Error parsing Planning State: ${e.message}")
                    fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "${Utility.getCurTime()}: Error parsing Planning State: ${e.message}")
                    return
                }
                sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.updateRemainingDestinationInfo(info))
            }

            MQTT_SubTopic_Vehicle_Health -> {
                // 取得車輛健康狀態資訊
                val health = try {
                    Gson().fromJson(jsonString, DeviceHealth::class.java)!!
                } catch (e: Exception) {
                    DebugHelper.debugLog(TAG, "Error parsing Device Health: ${e.message}")
                    fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "${Utility.getCurTime()}: Error parsing Device Health: ${e.message}")
                    return
                }
                sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.updateDeviceStatus(health))
            }

            MQTT_SubTopic_Vehicle_State -> {
                // 取得車輛狀態
                DebugHelper.debugLog(TAG, "Received Vehicle State: $jsonString")
                val state = try {
                    Gson().fromJson(jsonString, VehicleState::class.java)!!
                } catch (e: Exception) {
                    DebugHelper.debugLog(TAG, "Error parsing Vehicle State: ${e.message}")
                    fileViewModel.executeWriteLog(FileViewModel.Type.MQTT_LOG, "${Utility.getCurTime()}: Error parsing Vehicle State: ${e.message}")
                    return
                }
                sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.updateVehicleState(state))
            }
        }
    }

    /**
     * Stops the client and both jobs; the flag is set first so no callback arriving during
     * teardown schedules a reconnect.
     */
    override fun onDestroy() {
        DebugHelper.debugLog(TAG, "onDestroy")
        isServiceStopped = true
        myMqtt?.close()
        mqttIpJob?.cancel()
        reconnectJob?.cancel()
        super.onDestroy()
    }

    /**
     * Two separate collectors, one per view model, both on lifecycleScope, so they end when the
     * service is destroyed; requests that arrive while stopped are dropped, not queued.
     */
    private fun observePubRequest() {
        lifecycleScope.launch {
            sharedViewModel.mqttPubRequestFlow.collect { payload ->
                if (!isServiceStopped) {
                    myMqtt?.publishMsg(payload.topic!!, payload.message, 0)
                }
            }
        }
        lifecycleScope.launch {
            appViewModel.mqttPubRequestFlow.collect { payload ->
                if (!isServiceStopped) {
                    myMqtt?.publishMsg(payload.topic!!, payload.message, 0)
                }
            }
        }
    }

    /**
     * Cancels any earlier collector so only one reacts to IP changes; each emitted IP rebuilds the
     * URL and reconnects.
     */
    private fun observeMqttIpChange() {
        mqttIpJob?.cancel()
        mqttIpJob = lifecycleScope.launch {
            appViewModel.mqttIpFlow.collect { mqttIp ->
                DebugHelper.debugLog(TAG, "observeMqttIpChange: mqttIp=${mqttIp}")
                MQTT_URL = "tcp://${mqttIp}:$port"
                reconnectWithNewIp(MQTT_URL)
            }
        }
    }

    /**
     * newUrl is only logged; the connect uses MQTT_URL, which the caller has just set to the same
     * value.
     */
    private fun reconnectWithNewIp(newUrl: String) {
        if (isServiceStopped) return
        // Drops any pending retry so it cannot connect to the old URL after the switch.
        reconnectJob?.cancel()
        DebugHelper.debugLog(TAG, "Reconnecting with new IP: $newUrl")
        // Reports disconnected before closing, so the UI shows no connection until onConnected
        // reports success on the new address.
        sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.isMqttConnect(false))
        myMqtt?.close()
        myMqtt?.connectMqtt(this, MQTT_URL)
    }

    override fun onSendSuccess() {
    }

}
