/*
 * Offers two composable helpers. The first watches the shared vehicle speed from a Koin-injected
 * view model and sends the user to the driving screen while it is non-zero. The second loads an
 * image from the app's assets folder through Coil.
 */
package com.tortafen.golfcar.presentation.component

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import org.koin.compose.koinInject

object ComposeUtility {
    @Composable
    fun ForceNavigateToDrivingPage(navController: NavController) {
        val model = koinInject<SharedViewModel>()

        // Reading speed here and keying LaunchedEffect on it reruns the check each time the speed
        // value changes between compositions.
        val speed = model.vehicleState.value.speed
        LaunchedEffect(speed) {
            // A null speed counts as 0, so it never triggers navigation.
            if ((model.vehicleState.value.speed?.toInt() ?: 0) != 0)
                // Skipping when Driving is already the current route stops repeated navigation
                // while the speed keeps changing.
                if (navController.currentBackStackEntry?.destination?.route != MainNavigation.Driving.route) {
                    navController.navigate(MainNavigation.Driving.route) {
                        // 清除當前backStack
                        popUpTo(0)
                        // 避免在堆棧中創建多個相同目的地的實例
                        launchSingleTop = true
                    }
                }
        }
    }

    @Composable
    fun AssetImage(
        context: Context,
        assetName: String,
        modifier: Modifier = Modifier,
        scale: ContentScale = ContentScale.Crop
    ) {
        val painter = rememberAsyncImagePainter("file:///android_asset/$assetName")
        Image(
            painter = painter,
            contentDescription = "Image from assets",
            modifier = modifier,
            contentScale = scale
        )
    }
}
