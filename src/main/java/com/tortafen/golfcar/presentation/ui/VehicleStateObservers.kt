package com.tortafen.golfcar.presentation.ui

import android.content.Context
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.data.VehicleStateAutoDriving
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

private const val OBSERVER_TAG = "VehicleStateObserver"

/**
 * Called by MainActivity each time vehicleState.estopButton changes. A pressed E-STOP (1) shows
 * the E-STOP hint; the E-STOP notice and the hint are drawn by Home and Driving, so from any other
 * screen after the first setting the driver is taken Home.
 */
fun observeEstopButton(
    sharedViewModel: SharedViewModel,
    navBackStackEntry: NavBackStackEntry?,
    navController: NavHostController,
) {
    if (sharedViewModel.vehicleState.value.estopButton != 1) return

    DebugHelper.debugLog(OBSERVER_TAG, "E-STOP pressed")
    sharedViewModel.handleESTOP()

    val route = navBackStackEntry?.destination?.route ?: return
    if (route != MainNavigation.Home.route && route != MainNavigation.Driving.route &&
        route != MainNavigation.Init.route
    ) {
        navController.navigate(MainNavigation.Home.route) {
            launchSingleTop = true
        }
    }
}

/**
 * Called by MainActivity each time vehicleState.autoButton changes. A press of the cart's AUTO
 * button (1) starts auto driving as Home's auto-drive button does, and only when that button is
 * offered: no E-STOP, not already in auto mode, no start pending, and the first setting done.
 */
fun observeAutoButton(
    context: Context,
    sharedViewModel: SharedViewModel,
    appViewModel: AppViewModel,
    navBackStackEntry: NavBackStackEntry?,
    navController: NavHostController,
) {
    val vehicleState = sharedViewModel.vehicleState.value
    if (vehicleState.autoButton != 1) return

    if (vehicleState.estopButton == 1 || vehicleState.driveMode == VehicleStateAutoDriving ||
        sharedViewModel.isWaitingAutoDrivingPreparing.value ||
        navBackStackEntry?.destination?.route == MainNavigation.Init.route
    ) {
        DebugHelper.debugLog(OBSERVER_TAG, "AUTO button pressed, auto driving not available now")
        return
    }

    DebugHelper.debugLog(OBSERVER_TAG, "AUTO button pressed")
    sharedViewModel.handleAutoDriving(
        onLogin = { navController.navigate(MainNavigation.Login(true).createRoute()) },
        onRouteSelect = { navController.navigate(MainNavigation.Route.route) },
        onDeviceStatus = { navController.navigate(MainNavigation.DeviceStatus.route) },
    )
}

/**
 * Called by MainActivity each time vehicleState.id changes. Id 1 means the cart is under remote
 * control, which sends the speed limit 0.
 */
fun observeId(
    context: Context,
    sharedViewModel: SharedViewModel,
    appViewModel: AppViewModel,
    navBackStackEntry: NavBackStackEntry?,
    navController: NavHostController,
) {
    if (sharedViewModel.vehicleState.value.id != 1) return

    DebugHelper.debugLog(OBSERVER_TAG, "remote control, id=1")
    sharedViewModel.handleRemoteControl()
}
