/*
 * Connects HomeScreen to the navigation graph, turning each of its five callbacks into a navigate
 * call on the shared controller and passing the controller and both view models through. None of
 * these callbacks pops anything, so Home stays beneath whichever screen it opens and Back returns
 * to it.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.ui.screen.HomeScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class HomeDestination(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel,
    private val upstreamViewModel: UpstreamViewModel
    ) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        HomeScreen(
            navHostController = navController,
            onDriving = {
                navController.navigate(MainNavigation.Driving.route)
            },
            onSetting = { navController.navigate(MainNavigation.Settings.route) },
            onLogin = { navController.navigate(MainNavigation.Login(true).createRoute()) },
            onRouteSelect = {
                navController.navigate(MainNavigation.Route.route)
            },
            onDeviceStatus = { navController.navigate(MainNavigation.DeviceStatus.route) },
            sharedViewModel = sharedViewModel,
            upstreamViewModel= upstreamViewModel
        )
    }
}
