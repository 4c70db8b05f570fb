/*
 * Connects VersionInfoScreen to navigation with three actions: back pops the current entry, update
 * pushes the Download route, and engineering mode pushes the EngineeringMode route. Both forward
 * moves leave this entry in the back stack beneath their target.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.ui.screen.settingScreens.VersionInfoScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class VersionInfoContent(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The screen gets the controller as well as the callbacks, which gives it direct access to
        // the back stack.
        VersionInfoScreen(
            navHostController = navController,
            onBack = {
                navController.popBackStack()
            },
            onUpdate = {
                navController.navigate(MainNavigation.Download.route)
            },
            onEngineeringMode = {
                navController.navigate(MainNavigation.EngineeringMode.route)
            },
            sharedViewModel = sharedViewModel
        )
    }
}
