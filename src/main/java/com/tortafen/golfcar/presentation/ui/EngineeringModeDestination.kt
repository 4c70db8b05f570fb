/*
 * Binds EngineeringModeScreen into the nav graph, passing both view models, a back callback that
 * pops the current entry, and the controller itself so the screen can navigate on its own.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.ui.screen.settingScreens.EngineeringModeScreen
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class EngineeringModeDestination(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel,
    private val appViewModel: AppViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        EngineeringModeScreen(
            navHostController = navController,
            onBack = {
                navController.popBackStack()
            },
            sharedViewModel = sharedViewModel,
            appViewModel = appViewModel
        )
    }
}
