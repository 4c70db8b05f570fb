/*
 * Wires ModifyPasswordScreen into navigation with two exits: back pops the current entry, and home
 * navigates forward to the Home route. The controller and shared view model are set at
 * construction and passed again on every call.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.ui.screen.settingScreens.ModifyPasswordScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class ModifyPasswordContent(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        ModifyPasswordScreen(
            navHostController = navController,
            onHome = {
                navController.navigate(MainNavigation.Home.route)
            },
            onBack = {
                navController.popBackStack()
            },
            sharedViewModel = sharedViewModel
        )
    }
}
