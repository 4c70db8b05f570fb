/*
 * Wraps NavHost with one fixed set of transitions, so every destination slides horizontally over
 * 500 ms while fading in or out. Going forward, the new screen comes in from the right and the old
 * one leaves to the left. Popping reverses both directions. The controller, start route, modifier
 * and graph builder pass through unchanged.
 */
package com.tortafen.golfcar.presentation.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost

@Composable
fun CustomNavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    builder: NavGraphBuilder.() -> Unit
) {
    // The lambda returns the start or end offset in pixels: fullWidth places the screen one full
    // width to the right, and -fullWidth one full width to the left.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        // 進入新頁面的過場動畫
        enterTransition = {
            slideInHorizontally(
                animationSpec = tween(
                    durationMillis = 500
                )
            ) { fullWidth -> fullWidth } + fadeIn()
        },
        //離開當前頁面的退場動畫
        exitTransition = {
            slideOutHorizontally(
                animationSpec = tween(
                    durationMillis = 500
                )
            ) { fullWidth -> -fullWidth } + fadeOut()
        },
        //從父頁面返回時進入的動畫
        popEnterTransition = {
            slideInHorizontally(
                animationSpec = tween(
                    durationMillis = 500
                )
            ) { fullWidth -> -fullWidth } + fadeIn()
        },
        //返回當前頁面的退場動畫
        popExitTransition = {
            slideOutHorizontally(
                animationSpec = tween(
                    durationMillis = 500
                )
            ) { fullWidth -> fullWidth } + fadeOut()
        },
        builder = builder
    )
}
