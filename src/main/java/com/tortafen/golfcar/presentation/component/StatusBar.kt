/*
 * Draws a status bar whose background color and centered white title text both come from the same
 * vehicle inputs: the e-stop flag, the MQTT link, the preparing flag, the drive mode and the
 * speed. StatusBar passes identical arguments to two pure functions. One returns a color resource
 * id and the other a string resource id, and StatusBar resolves them with colorResource and
 * stringResource. The two lookups run separately, so color and text stay consistent only while
 * their branches match.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.tortafen.golfcar.R
import com.tortafen.golfcar.data.VehicleStateAutoDriving
import com.tortafen.golfcar.data.VehicleStateError
import com.tortafen.golfcar.data.VehicleStateManualDriving

/**
 * Unlike the other inputs, speed has no default, so every caller must pass it, even as null.
 */
@Composable
fun StatusBar(
    modifier: Modifier,
    mqttConnected: Boolean = false,
    isPreparing: Boolean = false,
    driveMode: Int? = null,
    speed: Int?,
    eStopState: Int? = null,
) {
    // The bar's size comes entirely from the caller's modifier; only the background is added here.
    Box(
        modifier = modifier
            .background(
                colorResource(
                    id = getColorFromVehicleState(
                        mqttConnected = mqttConnected,
                        isPreparing = isPreparing,
                        driveMode = driveMode,
                        speed = speed,
                        eStopState = eStopState
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Filling the width lets TextAlign.Center center the hint across the whole bar.
        Text(
            text = stringResource(
                id = getHintFromVehicleState(
                    mqttConnected = mqttConnected,
                    isPreparing = isPreparing,
                    driveMode = driveMode,
                    speed = speed,
                    eStopState = eStopState
                )
            ),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.colorWhite),
            fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Must keep the same branch order as getHintFromVehicleState so that the bar color always matches
 * its text. An e-stop outranks a lost MQTT link, which outranks preparing, which outranks
 * driveMode.
 */
fun getColorFromVehicleState(
    mqttConnected: Boolean,
    isPreparing: Boolean,
    driveMode: Int?,
    speed: Int?,
    eStopState: Int?,
) =
    if (eStopState != null && eStopState == 1) { // STOP 優先判斷
        // Only eStopState equal to 1 means pressed; null or any other value falls through to the
        // MQTT check.
        R.color.colorStatusBarRed
    } else if (!mqttConnected) {
        R.color.colorStatusBarGray
    } else if (isPreparing) {
        R.color.colorGray5
    } else {
        // The drive mode is checked only with MQTT connected and not preparing.
        if (driveMode == VehicleStateError) {
            // Error mode shares red with a pressed e-stop, so only the hint text tells them apart.
            R.color.colorStatusBarRed
        } else if (driveMode == VehicleStateAutoDriving) {
            R.color.colorStatusBarBlue
        } else if (driveMode == VehicleStateManualDriving) {
            // In manual mode, speed 0 gives green, speed 5 gives black, and null speed is also
            // treated as moving and gives black.
            if (speed != null) {
                if (speed == 0) {
                    R.color.colorStatusBarGreen
                } else {
                    R.color.colorStatusBarBlack
                }
            } else {
                R.color.colorStatusBarBlack
            }
        } else {
            // A null or unmatched driveMode shows the same gray as a lost MQTT link; the hint
            // distinguishes not_ready from mqtt_try_connect.
            R.color.colorStatusBarGray
        }
    }

/**
 * Mirrors getColorFromVehicleState branch for branch. Change both together, or the color and hint
 * will disagree.
 */
fun getHintFromVehicleState(
    mqttConnected: Boolean,
    isPreparing: Boolean,
    driveMode: Int?,
    speed: Int?,
    eStopState: Int?,
) = if (eStopState != null && eStopState == 1) {
    R.string.vehicle_state_eStop_pressed
} else if (!mqttConnected) {
    R.string.vehicle_state_mqtt_try_connect
} else {
    if (isPreparing) {
        R.string.vehicle_state_preparing
    } else {
        if (driveMode == VehicleStateError) {
            R.string.vehicle_state_error
        } else if (driveMode == VehicleStateAutoDriving) {
            R.string.vehicle_state_auto_driving
        } else if (driveMode == VehicleStateManualDriving) {
            // Null speed gives the manual-driving hint, matching the black color chosen for that
            // case.
            if (speed != null) {
                if (speed == 0) {
                    R.string.vehicle_state_ready
                } else {
                    R.string.vehicle_state_manual_driving
                }
            } else {
                R.string.vehicle_state_manual_driving
            }
        } else {
            R.string.vehicle_state_not_ready
        }
    }
}
