/*
 * Runs as a foreground Android service that, once created, drives two loops: a coroutine that
 * samples position and speed every second and posts each batch of fifteen samples upstream, and a
 * single-thread scheduler that ticks every five seconds. Each tick fetches an upstream token when
 * none is held, and every sixtieth tick either connects to IoT Hub, asks the hub for a blob token,
 * or uploads logs, depending on which of those is already in place. genNewToken stores the Base64
 * plate and hardware id in UpstreamViewModel before requesting a token. iotCallback reacts to hub
 * messages and connection changes. onStartCommand starts or stops the service by intent action,
 * and onDestroy ends the scheduler and serviceScope.
 */
package com.tortafen.golfcar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.google.gson.Gson
import com.tortafen.golfcar.azureIotHub.AzureIotHubHelper
import com.tortafen.golfcar.azureIotHub.IotCallback
import com.tortafen.golfcar.azureIotHub.IotSettingAction
import com.tortafen.golfcar.azureStorageBlob.AzureStorageBlobHelper
import com.tortafen.golfcar.business.FmsMobileViewModel
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.business.upstream.CanBean
import com.tortafen.golfcar.business.upstream.GpsBean
import com.tortafen.golfcar.business.upstream.UpdateCanDataJsonPost
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.ACTION_START_SERVICE
import com.tortafen.golfcar.data.ACTION_STOP_SERVICE
import com.tortafen.golfcar.data.KW_SERVICE_NOTIFICATION_CHANNEL_ID
import com.tortafen.golfcar.data.KW_SERVICE_NOTIFICATION_CHANNEL_NAME
import com.tortafen.golfcar.data.KW_SERVICE_NOTIFICATION_ID
import com.tortafen.golfcar.presentation.view_model.FileViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get

class KwService: LifecycleService() {

    private val TAG = javaClass.simpleName

    private val sharedViewModel by lazy {
        get<SharedViewModel>()
    }

    private val upstreamViewModel by lazy {
        get<UpstreamViewModel>()
    }

    private val fmsMobileViewModel by lazy {
        get<FmsMobileViewModel>()
    }

    private val fileViewModel by lazy {
        get<FileViewModel>()
    }

    /**
     * Counts scheduler ticks since the last periodic action. It is read and written only inside
     * the scheduled task, which runs on the executor's single thread.
     */
    private var mExecutorCount = 0
    /**
     * Null while stopped. startScheduledExecutor shuts down an existing executor before replacing
     * it, so two tick loops never run at once.
     */
    private var mScheduleExecutor: ScheduledExecutorService? = null
    /**
     * Set only when the hub sends a blob-token message, and then used to build the blob container.
     */
    private var mBlobSasUri: String? = null

    private val notificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Parent of the sampling loop, so cancelling it in onDestroy ends that loop.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    override fun onCreate() {
        super.onCreate()

        startScheduledExecutor()

        // Both lists are captured by the loop below and are cleared after each upload, so a batch
        // never carries samples from a previous one.
        val tempCanBeans = arrayListOf<CanBean>()
        val tempGpsBeans = arrayListOf<GpsBean>()
        serviceScope.launch {
            while (isActive) {
                val positionInfo = sharedViewModel.positionInfo.value
                val tempGpsBean = GpsBean().apply {
                    // Example: a latitude of 25.033964 becomes 25033964. toInt truncates toward
                    // zero, so digits past the sixth decimal are dropped.
                    latitude = (positionInfo.lat * 1_000_000).toInt() // in microdegrees
                    longitude = (positionInfo.lon * 1_000_000).toInt()
                    course = positionInfo.heading.toInt()
                    epoch = System.currentTimeMillis()
                    // Stays null when the vehicle state has no speed.
                    speed = sharedViewModel.vehicleState.value.speed?.toInt()
                }
                tempGpsBeans.add(tempGpsBean)

                // The fifteenth sample makes the size 15 and triggers the upload, so with the
                // one-second delay a batch goes out about every fifteen seconds.
                if (tempGpsBeans.size > 14) {
                    updateCanData(tempCanBeans, tempGpsBeans)

                    // Clearing here does not affect the upload, because updateCanData serializes
                    // the list to a JSON string before it returns.
                    tempCanBeans.clear()
                    tempGpsBeans.clear()
                }

                delay(1000)
            }
        }

    }

    /**
     * Intents that are null or carry another action are ignored, and the result of the superclass
     * is returned in every case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        intent?.let {
            when (it.action) {
                ACTION_START_SERVICE -> {
                    startForegroundService()
                }
                ACTION_STOP_SERVICE -> {
                    // The scheduler is stopped first. This call can wait up to ten seconds on the
                    // calling thread. The later call from onDestroy then returns at once, because
                    // the field is already null.
                    stopScheduledExecutor()
                    stopForeground(true)
                    stopSelf()
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Creates the low-importance channel, posts the notification, and then makes the service
     * foreground with the same notification id.
     */
    private fun startForegroundService() {
        val channel =
            NotificationChannel(KW_SERVICE_NOTIFICATION_CHANNEL_ID, KW_SERVICE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, KW_SERVICE_NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .build()
        notificationManager.notify(KW_SERVICE_NOTIFICATION_ID, notification)
        startForeground(KW_SERVICE_NOTIFICATION_ID, notification)
    }

    /**
     * Builds a status text from the newest GPS sample, decodes the stored Base64 device id, and
     * serializes the batch. When no token is held, it records the failure and requests a token,
     * and the batch is dropped. Otherwise it uploads the batch on its own IO scope.
     */
    private fun updateCanData(canBeans: ArrayList<CanBean>, gpsBeans: ArrayList<GpsBean>) {
        // 內建GPS
        val buildInGpsData = if (gpsBeans.isNotEmpty()) {
            val latitude = gpsBeans[gpsBeans.size - 1].latitude
            val longitude = gpsBeans[gpsBeans.size - 1].longitude

            " BuildInGps: $latitude,$longitude"
        } else {
            " BuildInGps: NoBuildInGPSData"
        }

        val jsonObject = UpdateCanDataJsonPost()
        // String(bytes) decodes with the platform default charset. A stored value that is not
        // valid Base64 makes the decoder throw here.
        jsonObject.deviceId = String(Base64.getDecoder().decode(upstreamViewModel.getMDvrIdBase64()))
        jsonObject.epoch = System.currentTimeMillis()
        if (gpsBeans.isNotEmpty()) {
            // When called from the sampling loop the list holds at least fifteen samples. An empty
            // list leaves gps unset in the JSON.
            jsonObject.gps = gpsBeans
        }
        val jsonString = Gson().toJson(jsonObject)

        DebugHelper.debugLog(TAG, "update can: $jsonString")
        // The caller clears its lists after this call, so a batch rejected here is not retried.
        if (upstreamViewModel.upStreamToken.isEmpty()) {
            DebugHelper.debugLog(TAG, "update can fail: token Empty")
            AzureIotHubHelper.setLastUpdateStatus(Utility.getCurTime() + " update can fail: token Empty, Can/GpsData: $buildInGpsData")
            genNewToken()

        } else {
            // The success flag is prefixed to the log entry. For example, a failed upload is
            // written as "(false) Upload CanData: …".
            CoroutineScope(Dispatchers.IO).launch {
                val logString = "Upload CanData: $jsonString"
                val isSuccess = upstreamViewModel.executeUploadCanData(jsonString)
                fileViewModel.executeWriteLog(
                    FileViewModel.Type.UPSTREAM_LOG, "($isSuccess) $logString", isAddHeaderTime = true
                )
            }
        }
    }

    /**
     * Registered with AzureIotHubHelper in doIotConnect. receiveMsg lets checkData classify each
     * hub message and then acts on the action it returns.
     */
    private val iotCallback = object : IotCallback {
        override fun receiveMsg(msg: String) {
            Log.d(TAG, "receive data from Iot: $msg")
            val status = AzureIotHubHelper.checkData(this@KwService, msg)
            when (status) {
                // ConnectString 要更新
                IotSettingAction.ACTION_RENEWTOKEN -> {
                    genNewToken()
                }
                // 回覆資訊
                IotSettingAction.ACTION_REACTION -> {
                    AzureIotHubHelper.sendDataToIotHub(AzureIotHubHelper.SEND_DATA_TYPE_SETTING)
                }
                IotSettingAction.ACTION_BLOB_TOKEN -> {
                    // Once the container exists, the scheduler's periodic branch switches from
                    // asking for a blob token to uploading logs.
                    mBlobSasUri = AzureIotHubHelper.getBlobSasUri()
                    mBlobSasUri?.let { AzureStorageBlobHelper.initAzureBlobContainer(it) }
                }
                else -> {
                }
            }
        }

        override fun connectState(state: IotHubConnectionStatus) {
            when (state) {
                IotHubConnectionStatus.CONNECTED -> { // 連上 Iot
                    DebugHelper.debugLog(TAG, "Iot Connect OK")
                    fileViewModel.executeWriteLog(
                        FileViewModel.Type.LOG, "${Utility.getCurTime()}: IOT CONNECTED"
                    )
                    // Posts to the main looper and asks the hub for a blob token one second after
                    // the connection is reported.
                    Handler(Looper.getMainLooper()).postDelayed({
                        AzureIotHubHelper.sendDataToIotHub(AzureIotHubHelper.SEND_DATA_TYPE_BLOB_TOKEN)
                    }, 1000)
                }
                IotHubConnectionStatus.DISCONNECTED_RETRYING -> {
                    DebugHelper.debugLog(TAG, "Iot Connect DISCONNECTED_RETRYING")
                }
                IotHubConnectionStatus.DISCONNECTED -> {
                    fileViewModel.executeWriteLog(
                        FileViewModel.Type.LOG, "${Utility.getCurTime()}: IOT DISCONNECTED"
                    )
                    DebugHelper.debugLog(TAG, "Iot Connect fail IotHubConnectionStatus: $state")
                    // On later periodic ticks, the scheduler checks getDeviceClient and runs
                    // doIotConnect again when it returns null.
                    AzureIotHubHelper.closeCurrentDeviceClient()
                }
            }
        }
    }

    fun getIotCallback(): IotCallback {
        return iotCallback
    }

    /**
     * Closes any existing client, logging and otherwise ignoring errors. It then fetches the
     * connection string on an IO coroutine, passing the hardware id or an empty string when none
     * is available. Only a response containing "HostName=" is used to start a client.
     */
    private fun doIotConnect(){

        // 先確認裝置上有沒有其他 iotHub 連上 (有就清除)
        if(AzureIotHubHelper.getDeviceClient() != null) {
            try {
                AzureIotHubHelper.closeCurrentDeviceClient()
                DebugHelper.debugLog(TAG,"close Current Client")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 再進行連線
        CoroutineScope(Dispatchers.IO).launch {
            val hardwareKey = Utility.getHardwareId(this@KwService) ?: ""
            val connectString = fmsMobileViewModel.executeGetIotConnectString(hardwareKey)
            if (connectString != null) {
                if (connectString.contains("HostName=")) {
                    // Only the host part is logged; the rest holds the access key
                    DebugHelper.debugLog(TAG, "回傳值: ${connectString.substringBefore(";")}")
                    // The callback is registered before the client is created.
                    AzureIotHubHelper.setCallBack(getIotCallback())
                    AzureIotHubHelper.initAzureIotHubDeviceClient(connectString.trim())
                } else {
                    // Any other response is logged in full.
                    DebugHelper.debugLog(TAG, "回傳值: $connectString")
                }
            } else {
                DebugHelper.debugLog(TAG, "回傳值為 null，請檢查 API 或 Token")
            }
        }
    }


    /**
     * The plate is stored before the hardware id is looked up, so a missing hardware id still
     * leaves the new plate set. The token request runs asynchronously. Until it completes the
     * token stays empty, so the next tick may call this method again.
     */
    private fun genNewToken() {
        DebugHelper.debugLog(TAG, "genNewToken")

        Utility.getBase64LicensePlate(this)?.run {
            upstreamViewModel.setLicenseBase64(this)

            Utility.getBase64HardwareId(this@KwService)?.run {
                upstreamViewModel.setMDvrIdBase64(this)
                CoroutineScope(Dispatchers.IO).launch {
                    upstreamViewModel.executeGetUpstreamToken()
                }
            } ?: DebugHelper.debugLog(TAG, "genNewToken getBase64HardwareId is null")
        } ?: DebugHelper.debugLog(TAG, "genNewToken getBase64LicensePlate is null")
    }

    /**
     * Starts at once and repeats five seconds after each run ends. The catch matters because an
     * exception escaping a fixed-delay task would suppress all later runs.
     */
    private fun startScheduledExecutor() {
        if (mScheduleExecutor != null) {
            stopScheduledExecutor()
        }
        mScheduleExecutor = Executors.newScheduledThreadPool(1)
        mScheduleExecutor?.scheduleWithFixedDelay({
            try {

                if (upstreamViewModel.upStreamToken.isEmpty()) { // 補取一次 Token
                    DebugHelper.debugLog(TAG, "${Thread.currentThread().id} Service: genNewToken")
                    genNewToken()
                }

                // Trace: the first tick sees 0 and acts, then the count is reset and incremented
                // to 1. It climbs back to 60 after 59 more ticks, so the 61st tick acts, every 300
                // seconds.
                if (mExecutorCount % 60 == 0) { // 每五分鐘 or 第一次 執行
                    if (AzureIotHubHelper.getDeviceClient() == null) { // 先 Iot Connect
                        doIotConnect()
                    } else if (AzureStorageBlobHelper.getAzureBlobContainer() == null) {
                        // Iot 連上沒有 Azure Blob Token
                        DebugHelper.debugLog(
                            TAG,
                            "${Thread.currentThread().id} Service: sendDataToIotHub"
                        )
                        AzureIotHubHelper.sendDataToIotHub(AzureIotHubHelper.SEND_DATA_TYPE_BLOB_TOKEN)
                    } else { // 上傳 Log
                        DebugHelper.debugLog(
                            TAG,
                            "${Thread.currentThread().id} Service: uploadFileToAzureBlob"
                        )
                        uploadFileToAzureBlob()
                    }
                    // Reset to 0 before the increment below, so the count after an acting tick is
                    // 1.
                    mExecutorCount = 0
                }
                mExecutorCount++

            } catch (e: Exception) {
                DebugHelper.debugLog(
                    TAG,
                    "${Thread.currentThread().name} ScheduledExecutorService e: $e"
                )
            }
        }, 0, 5, TimeUnit.SECONDS)
    }

    private fun stopScheduledExecutor() {
        val executorService = mScheduleExecutor ?: return


        try {
            // shutdown lets a running tick finish, and shutdownNow is used when it does not end
            // within ten seconds or the wait is interrupted.
            executorService.shutdown()
            val isTerminateSuccess =
                executorService.awaitTermination(10000, TimeUnit.MILLISECONDS)
            if (!isTerminateSuccess) {
                executorService.shutdownNow()
            }
        } catch (e: InterruptedException) {
            executorService.shutdownNow()
        }

        // Clearing the field makes repeated calls return immediately.
        mScheduleExecutor = null
    }

    private fun uploadFileToAzureBlob() {
        // Passes the service as the context for the upload.
        fileViewModel.executeUploadLog(this)
    }

    override fun onDestroy() {
        // This ends the timer and the coroutines in serviceScope. Those started on their own
        // CoroutineScope(Dispatchers.IO) are not children of serviceJob and keep running.
        stopScheduledExecutor()
        // The sampling loop stops at its next delay or isActive check.
        serviceJob.cancel()
        DebugHelper.debugLog(TAG, "Service destroy")
        super.onDestroy()
    }
}
