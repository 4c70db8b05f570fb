/*
 * Adapts DrivingScreen to the navigation graph; invoke ignores its scope and entry arguments and
 * hands the screen both view models plus callbacks that push the Home or Settings route.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.ui.screen.DrivingScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class DrivingDestination(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel,
    private val upstreamViewModel: UpstreamViewModel
    ) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DrivingScreen(
            onHome = {
                navController.navigate(MainNavigation.Home.route)
            },
            onSetting = {
                navController.navigate(MainNavigation.Settings.route)
            },
            sharedViewModel = sharedViewModel,
            upstreamViewModel = upstreamViewModel
            )
    }
}
