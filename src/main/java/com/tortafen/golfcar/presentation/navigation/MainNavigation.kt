/*
 * Defines the app's navigation destinations as a closed set, each pairing a route string with the
 * argument declarations a navigation graph needs to register it. Only Login takes an argument: its
 * route is a template with a {referrer} placeholder declared as a Boolean, while every other
 * destination passes an empty list.
 */
package com.tortafen.golfcar.presentation.navigation

import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.navArgument

sealed class MainNavigation(val route: String, val arguments: List<NamedNavArgument>) {
    data object Init : MainNavigation("Init", emptyList())

    data object Home : MainNavigation("home", emptyList())

    data object Settings : MainNavigation("settings", emptyList())

    data class Login(val referrer: Boolean) : MainNavigation(
        route = "settings/login/{referrer}",
        arguments = listOf(
            navArgument("referrer") {
                type = NavType.BoolType
            }
        )
    ) {
        // Fills the placeholder with this instance's value, so Login(true) gives
        // "settings/login/true", which matches the registered template.
        fun createRoute(): String {
            return "settings/login/$referrer"
        }
    }

    data object ModifyPassword : MainNavigation("settings/modify_password", emptyList())

    data object Download : MainNavigation("settings/download", emptyList())

    data object DeviceStatus : MainNavigation("settings/device_status", emptyList())

    data object Help : MainNavigation("settings/help", emptyList())

    data object VersionInfo : MainNavigation("settings/version_info", emptyList())

    data object EngineeringMode : MainNavigation("settings/engineering_mode", emptyList())

    data object Driving : MainNavigation("driving", emptyList())

    data object Route : MainNavigation("route", emptyList())
}
