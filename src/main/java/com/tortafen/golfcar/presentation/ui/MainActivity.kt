/*
 * MainActivity is the app's single entry activity. It sets up background work, then builds the
 * Compose UI. onCreate clears an MQTT folder, checks storage permissions, starts two services
 * through start intents, registers a USB-attach receiver, initialises TTS, route and fence
 * helpers, and finally sets the content. App() builds the navigation graph and starts effects
 * keyed on SharedViewModel vehicle-state fields. It also publishes AppViewModel through
 * MyApplication, which is where the USB receiver reads it. onDestroy undoes the setup in the
 * reverse direction and then terminates the whole process.
 */
package com.tortafen.golfcar.presentation.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tortafen.golfcar.HciTtsHelper
import com.tortafen.golfcar.KwService
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.PermissionHelper
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.ACTION_START_SERVICE
import com.tortafen.golfcar.data.ACTION_STOP_SERVICE
import com.tortafen.golfcar.data.FleetMsAppVersion
import com.tortafen.golfcar.data.UpdateFilesFromUSB
import com.tortafen.golfcar.fence.FenceHelper
import com.tortafen.golfcar.mqtt.MyMqttService
import com.tortafen.golfcar.presentation.navigation.CustomNavHost
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.theme.GolfCarTheme
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.route.RouteHelper
import java.lang.reflect.Type
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

class MainActivity : BaseComponentActivity() {
    val TAG = javaClass.simpleName
    /**
     * Set to true only when HciTtsHelper.init returns 0.
     */
    private var isInitSuccess = false

    /**
     * The InlinedApi suppression covers the RECEIVER_EXPORTED flag passed to registerReceiver
     * below.
     */
    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before startMqttService, so the folder is removed before the MQTT service is asked
        // to start.
        Utility.deleteMqttConnectFolder()
        // Returns right away and does not wait for the user to answer a settings screen or
        // permission prompt, so the services below start either way.
        checkPermissions()
        startKwService()
        startMqttService()

        val intentFilter = IntentFilter()
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // The receiver is registered here and unregistered in onDestroy; the two calls must stay
        // paired, or unregistering will throw or the receiver will leak.
        registerReceiver(mBroadcast, intentFilter, RECEIVER_EXPORTED)

        // init returns an integer code: 0 counts as success, and any other value is logged as the
        // error code.
        HciTtsHelper.init(this).let {
            if (it == 0){
                isInitSuccess = true
                DebugHelper.debugLog(TAG, "HciTtsHelper init success")
            } else {
                DebugHelper.debugLog(TAG, "HciTtsHelper init failed with errCode:$it")
            }
        }

        // Both helpers are initialised before setContent, so they are ready before the first
        // composition.
        RouteHelper.initialize()
        FenceHelper.initialize()

        setContent {
            App()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        DebugHelper.debugLog("TAG", "onDestroy: MainActivity is being destroyed")
        stopKwService()
        stopMqttService()
        HciTtsHelper.release()
        unregisterReceiver(mBroadcast)

        // onDestroy always ends here, so destroying this activity for any reason, including a
        // configuration change, ends the whole process.
        exitAppCompletely()
    }

    private fun exitAppCompletely() {
        DebugHelper.debugLog(TAG, "totally exit app")
        Process.killProcess(Process.myPid())
        // Reached only if killProcess returns without the process having ended.
        exitProcess(0)
    }

    @Composable
    fun App() {
        GolfCarTheme {
            val navController = rememberNavController()
            val sharedViewModel: SharedViewModel = koinViewModel()
            val upstreamViewModel: UpstreamViewModel = koinInject()
            val appViewModel: AppViewModel = koinInject()
            val navBackStackEntry by navController.currentBackStackEntryAsState()

            // Keyed on Unit, so it runs once when App first composes. regularExecution launches
            // into its own IO scope, so that work is not cancelled when this composition leaves.
            LaunchedEffect(Unit) { regularExecution(viewModel = appViewModel) }
            // Reassigned on every recomposition. mBroadcast reads MyApplication.appViewModel, so
            // it depends on this line having run before a USB device is attached.
            MyApplication.appViewModel = appViewModel

            // Reading vehicleState.value here makes a change to estopButton recompose App and
            // restart this effect with the new key. navBackStackEntry is the value captured at the
            // moment of launch.
            LaunchedEffect(sharedViewModel.vehicleState.value.estopButton){
                observeEstopButton(
                    sharedViewModel,
                    navBackStackEntry,
                    navController,
                )
            }

            // Restarts whenever autoButton changes, passing the activity as context along with
            // both view models.
            LaunchedEffect(sharedViewModel.vehicleState.value.autoButton) {
                observeAutoButton(
                    this@MainActivity,
                    sharedViewModel = sharedViewModel,
                    appViewModel = appViewModel,
                    navBackStackEntry = navBackStackEntry,
                    navController = navController,
                )
            }

            // Restarts whenever the vehicle id changes, using the same arguments as the autoButton
            // observer.
            LaunchedEffect(sharedViewModel.vehicleState.value.id) {
                observeId(
                    this@MainActivity,
                    sharedViewModel = sharedViewModel,
                    appViewModel = appViewModel,
                    navBackStackEntry = navBackStackEntry,
                    navController = navController,
                )
            }

            // An empty stored car name starts the app on the Init route; any non-empty name, for
            // example one already saved from setup, starts on Home.
            val startDestination = if (SettingManager.getCarName(this@MainActivity).isEmpty())
                MainNavigation.Init.route else
                MainNavigation.Home.route
            CustomNavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.fillMaxSize()
            ) {
                composable(MainNavigation.Init.route) {
                    // Each destination function returns a lambda, which is invoked here with the
                    // composable's scope receiver and the back stack entry.
                    InitScreenDestination(navController)(this, it)
                }
                composable(MainNavigation.Home.route) {
                    HomeDestination(navController, sharedViewModel, upstreamViewModel)(this, it)
                }
                composable(MainNavigation.Driving.route) {
                    DrivingDestination(navController, sharedViewModel, upstreamViewModel)(this, it)
                }
                composable(MainNavigation.Settings.route) {
                    SettingRouteContent(navController, sharedViewModel)(this, it)
                }
                composable(MainNavigation.Route.route) {
                    RouteScreenContent(navController, sharedViewModel)(this, it)
                }
                composable(MainNavigation.Help.route) {
                    HelpScreenContent(navController, sharedViewModel)(this, it)
                }
                composable(MainNavigation.VersionInfo.route) {
                    VersionInfoContent(navController, sharedViewModel)(this, it)
                }

                composable(MainNavigation.DeviceStatus.route) {
                    DeviceStatusContent(navController, sharedViewModel)(this, it)
                }

                composable(MainNavigation.ModifyPassword.route) {
                    ModifyPasswordContent(navController, sharedViewModel)(this, it)
                }

                composable(MainNavigation.EngineeringMode.route) {
                    EngineeringModeDestination(navController, sharedViewModel, appViewModel)(this, it)
                }
                composable(MainNavigation.Download.route) {
                    DownloadDestination(navController, sharedViewModel)(this, it)
                }

                // Both the route pattern and the argument definitions are taken from a
                // Login(false) instance.
                composable(MainNavigation.Login(false).route, MainNavigation.Login(false).arguments) {
                    LoginDestination(navController, sharedViewModel)(this, it)
                }
            }

        }
    }

    private fun startKwService() {
        Intent(this, KwService::class.java).apply {
            action = ACTION_START_SERVICE
            startService(this)
        }
    }

    private fun startMqttService(){
        DebugHelper.debugLog("Mqtt", "startMqttService")
        Intent(this, MyMqttService::class.java).apply {
            action = ACTION_START_SERVICE
            startService(this)
        }
    }

    /**
     * Stopping also goes through startService, with ACTION_STOP_SERVICE. The service therefore
     * gets the stop request in its start-command handling rather than through stopService.
     */
    private fun stopKwService() {
        Intent(this, KwService::class.java).apply {
            action = ACTION_STOP_SERVICE
            startService(this)
        }
    }

    private fun stopMqttService(){
        DebugHelper.debugLog("Mqtt", "stopMqttService")
        Intent(this, MyMqttService::class.java).apply {
            action = ACTION_STOP_SERVICE
            startService(this)
        }
    }

    @Suppress("unused")
    private fun checkAppVersion() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // Remote Config will not fetch from the server more often than once per 60 seconds.
            minimumFetchIntervalInSeconds = 60
        }
        remoteConfig.setConfigSettingsAsync(configSettings)

        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val json = remoteConfig.getString("golfAppVersion")
                // A TypeToken keeps the generic type List<Map<String, FleetMsAppVersion>> so that
                // Gson can build the nested entries.
                val listType: Type = object : TypeToken<List<Map<String, FleetMsAppVersion>>>() {}.type
                // Gson returns null when the JSON string is empty, which is why the result is
                // nullable and guarded by the let below.
                val fleetMsAppVersion: List<Map<String, FleetMsAppVersion>>? =
                    Gson().fromJson(json, listType)

                // Each map is checked for the VERSION_GOLFCAR_STANDARD key, and maps without it
                // are skipped.
                fleetMsAppVersion?.let { appVersions ->
                    appVersions.forEach { appMap ->
                        appMap["VERSION_GOLFCAR_STANDARD"]?.let { version ->

                            // 判斷版本
                            if (4 < version.version) {
                                val updateMessage = "新版本更新通知 (${version.version})\n" +
                                        "目前版本 1.0.4.4\n" +
                                        "更新資訊 ${version.version}\n" +
                                        "強制下載 : ${if (version.isForceUpdate) "是" else "否"}" +
                                        "\n請前往下載: ${version.url}"
                            }

                            // Logged for every matching entry, whether or not the version
                            // comparison above passed.
                            DebugHelper.debugLog(
                                TAG,
                                "fleetMsAppVersion ${version.pkgName}, ${version.version}"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered only from code in onCreate, so onReceive runs on the main thread.
     */
    private val mBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    DebugHelper.debugLog(TAG, "ACTION_USB_DEVICE_ATTACHED")
                    // Blocks the receiving thread for 3000 ms before the USB device is scanned.
                    Thread.sleep(3000)

                    val foundFileList = arrayListOf<String>()
                    // Every name in UpdateFilesFromUSB is looked up on the USB device, and only
                    // non-empty paths are kept.
                    UpdateFilesFromUSB.forEach {
                        val path = Utility.checkFileFromUsb(MyApplication.appContext, it)
                        if (!path.isNullOrEmpty()) {
                            foundFileList.add(path)
                            DebugHelper.debugLog(TAG, "找到路徑 $path")
                        }
                    }
                    // The event is sent only if at least one file was found. For example, two
                    // names resolving to paths produce a single event carrying a list of two
                    // paths.
                    if (foundFileList.isNotEmpty()) {
                        MyApplication.appViewModel.onTriggerAppEvent(
                            AppEvent.hasUpdateRouteFile(foundFileList)
                        )
                    }
                }

                else -> {
                    // The filter registers only the USB-attach action, so any other action that
                    // reaches here is just logged.
                    DebugHelper.debugLog(TAG, "onReceive: ${intent?.action} not handled")
                }
            }
        }
    }

    /**
     * A new CoroutineScope is created on each call and is not tied to this activity's lifecycle.
     */
    private fun regularExecution(viewModel: AppViewModel) {
        CoroutineScope(Dispatchers.IO).launch {
            runRegularExecution(viewModel)
        }
    }

    private fun checkPermissions(){
        DebugHelper.debugLog(TAG, "checkPermissions")
        // On Android 11 and later, all-files access is granted through a system Settings screen
        // rather than a runtime prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The settings screen opens only while the app lacks external-storage-manager access;
            // startActivity returns before the user acts.
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                startActivity(intent)
            }
        }

        // Request permission to write
        if (!PermissionHelper.checkStoragePermissionGranted()) {
            // Called only when PermissionHelper reports the storage permission as not granted,
            // passing this activity to host the request.
            PermissionHelper.requestNecessaryPermissions(this)
        }
    }
}
