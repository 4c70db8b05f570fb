/*
 * Renders HelpScreen as a navigation destination. Each call passes along the stored controller and
 * shared view model, plus a back action that pops the top back-stack entry.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.ui.screen.settingScreens.HelpScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class HelpScreenContent(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {
    /**
     * invoke takes the same scope-and-entry pair that a Navigation Compose destination body
     * receives.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        HelpScreen(
            navHostController = navController,
            onBack = {
                navController.popBackStack()
            },
            sharedViewModel = sharedViewModel
        )
    }
}
