/*
 * Two composable lambdas, each calling selectLoginNeeded with a different SwitchType, so both
 * switches share one composable.
 */
package com.tortafen.golfcar.presentation.ui.screen.settingScreens

import androidx.compose.runtime.Composable

internal val loginNeededSwitch: @Composable () -> Unit = { selectLoginNeeded(SwitchType.LoginNeeded) }
internal val webPlatformSupportedSwitch: @Composable () -> Unit = { selectLoginNeeded(SwitchType.PlatFormSupported) }
