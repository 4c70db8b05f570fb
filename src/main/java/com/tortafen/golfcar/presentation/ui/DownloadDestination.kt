/*
 * Wraps DownloadScreen as a navigation destination; invoke ignores the scope and back-stack entry
 * it receives and passes the screen the shared view model and a back callback.
 */
package com.tortafen.golfcar.presentation.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tortafen.golfcar.presentation.ui.screen.DownloadScreen
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

class DownloadDestination(
    private val navController: NavHostController,
    private val sharedViewModel: SharedViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DownloadScreen(
            onBack = { navController.popBackStack() },
            sharedViewModel = sharedViewModel
        )
    }
}
