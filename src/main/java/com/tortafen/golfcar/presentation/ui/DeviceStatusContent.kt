/*
 * Turns the device-status screen into a navigation destination. The holder keeps the controller
 * and shared view model, and each call passes them to DeviceStatusScreen along with a back action
 * that pops the current entry.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.ui.screen.settingScreens.DeviceStatusScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class DeviceStatusContent(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // popBackStack returns false and changes nothing when there is no entry left to pop.
        DeviceStatusScreen(
            navHostController = navController,
            onBack = {
                navController.popBackStack()
            },
            sharedViewModel = sharedViewModel
        )
    }
}
