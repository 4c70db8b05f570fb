/*
 * Package name, integer version, URL and force-update flag describing an app version.
 */
package com.tortafen.golfcar.data

data class FleetMsAppVersion(
    val pkgName: String,
    val version: Int,
    val url: String,
    val isForceUpdate: Boolean
)
