package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.ui.screen.InitScreen

class InitScreenDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // onHome pushes Home without popping, so Init stays on the back stack and Back from
        // Home returns to it.
        InitScreen(
            onHome = {
                navController.navigate(MainNavigation.Home.route)
            }
        )
    }
}
