/*
 * Exposes RouteScreen as a navigation destination. Each call passes the held controller and shared
 * view model, and back pops the top entry, which returns to whatever destination pushed this one.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.ui.screen.RouteScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

/**
 * The caller supplies the controller and view model once, and every invocation shares them.
 */
class RouteScreenContent(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        RouteScreen(
            navHostController = navController,
            onBack = {
                navController.popBackStack()
            },
            sharedViewModel = sharedViewModel
        )
    }
}
