/*
 * Enum with two constants, PlatFormSupported and LoginNeeded, and no behaviour of its own.
 */
package com.tortafen.golfcar.presentation.ui.screen.settingScreens

enum class SwitchType {
    PlatFormSupported,
    LoginNeeded
}
