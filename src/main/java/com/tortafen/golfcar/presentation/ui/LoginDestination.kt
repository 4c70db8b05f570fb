/*
 * Hosts LoginScreen in the nav graph, reading a boolean referrer argument from the back-stack
 * entry and giving the screen callbacks for Home, back, and route selection.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.ui.screen.settingScreens.LoginScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class LoginDestination(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A null arguments bundle falls back to false, and getBoolean also returns false for an
        // absent key.
        val isPrevHome = backStackEntry.arguments?.getBoolean("referrer") ?: false
        LoginScreen(
            navHostController = navController,
            onHome = {
                navController.navigate(MainNavigation.Home.route) {
                    // Inclusive popUpTo removes the login entry before Home is pushed, so Back
                    // from Home skips login.
                    popUpTo(MainNavigation.Login(false).route) { inclusive = true }
                }
            },
            onBack = { navController.popBackStack() },
            onRouteSelect = {
                navController.navigate(MainNavigation.Route.route) {
                    // Same inclusive pop, so route selection replaces login too.
                    popUpTo(MainNavigation.Login(false).route) { inclusive = true }
                }
            },
            isFromAutoDrivingAction = isPrevHome,
            sharedViewModel = sharedViewModel
        )
    }


}
