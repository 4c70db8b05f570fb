/*
 * Hosts the settings hub by giving SettingScreen one callback per menu target, and each callback
 * turns a tap into a navigation call on the held controller. Plain routes come straight from
 * MainNavigation objects, while login builds its route from a Login value that carries a
 * parameter. The shared view model is passed through as given, so the settings screen works on the
 * same instance this holder was built with.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.ui.screen.SettingScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

/**
 * Unlike the simpler destinations, none of these callbacks pops the stack; every exit moves
 * forward to a new route.
 */
class SettingRouteContent(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each navigate pushes a new entry without popping this one, so Back returns to Settings.
        // Login uses createRoute because its route carries referrer, set to false here.
        SettingScreen(
            navHostController = navController,
            onInitSetting = {
                navController.navigate(MainNavigation.Init.route)
            },
            onHome = {
                navController.navigate(MainNavigation.Home.route)
            },
            onDriving = {
                navController.navigate(MainNavigation.Driving.route)
            },
            onHelp = {
                navController.navigate(MainNavigation.Help.route)
            },
            onDeviceStatus = {
                navController.navigate(MainNavigation.DeviceStatus.route)
            },
            onCheckVersion = {
                navController.navigate(MainNavigation.VersionInfo.route)
            },
            onResetPassword = {
                navController.navigate(MainNavigation.ModifyPassword.route)
            },
            onLogin = {
                navController.navigate(MainNavigation.Login(referrer = false).createRoute())
            },
            sharedViewModel = sharedViewModel
        )
    }
}
