/*
 * Immutable result whose defaults mean no update: no new version, code 0, not forced, and no
 * message or URL.
 */
package com.tortafen.golfcar.presentation.ui.screen.settingScreens

data class VersionCheckResult(
    val hasNewVersion: Boolean = false,
    val newVersionCode: Int = 0,
    val isForceUpdate: Boolean = false,
    val message: String? = null,
    val downloadUrl: String? = null
)
