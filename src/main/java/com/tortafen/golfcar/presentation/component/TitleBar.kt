/*
 * Draws a one-row header bar: a logo and the car name on the left, the current time from
 * AppViewModel in the centre, and a battery percentage with lidar and radar status icons on the
 * right. Both view models are injected through Koin. Three derived states turn SharedViewModel's
 * device-health and vehicle states into one flag per sensor and a power string, and reading them
 * during composition makes the bar redraw when those states change. The outer Box places its three
 * children only by alignment, so on a narrow bar they can overlap.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

import org.koin.compose.koinInject

@Composable
fun TitleBar(modifier: Modifier) {
    val appViewModel: AppViewModel = koinInject()
    val sharedViewModel: SharedViewModel = koinInject()
    // derivedStateOf reads deviceHealthState.value inside its lambda, so the flag is recalculated
    // whenever that state changes, and remember keeps one derived object across recompositions.
    // The lidar counts as ok only when its value is exactly 1; any other value, such as 0 or 2,
    // gives the alarm icon.
    val isLidarOk = remember {
        derivedStateOf {
            sharedViewModel.deviceHealthState.value.lidar == 1.toShort()
        }
    }
    // Uses the same pattern as the lidar flag, but the radar counts as ok only when its value is
    // exactly 7.
    val isRadarOk = remember {
        derivedStateOf {
            sharedViewModel.deviceHealthState.value.radar == 7.toShort()
        }
    }

    // A powerPercent of 85 becomes "85%", and a null becomes "--". The battery icon below tests
    // for that same "--" text, so changing the placeholder here means changing that check too.
    val vehiclePower = remember {
        derivedStateOf {
            sharedViewModel.vehicleState.value.powerPercent?.let {
                "${it}%"
            } ?: "--"
        }
    }

    // The logo row is pinned to the start and the power row to the end, while the time is centred
    // on the whole bar rather than in the space between them.
    Box(
        modifier = modifier
    ) {
        // Logo and car name
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_golf_car),
                contentDescription = "Logo",
                modifier = Modifier.padding(dimensionResource(R.dimen.padding_small_s)),
                contentScale = ContentScale.Inside
            )
            Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))
            // The car name is fetched through SettingManager with the application context each
            // time this row composes.
            val carName = SettingManager.getCarName(MyApplication.appContext)
            Text(
                text = carName,
                color = colorResource(id = R.color.colorWhite),
                fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                textAlign = TextAlign.Center,
            )
        }

        // Time
        Text(
            text = appViewModel.state.value.currentTime,
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(id = R.color.colorWhite),
            fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE)
        )

        // Vehicle power, lidar, radar
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is chosen by comparing the formatted text, so only a null percentage shows
            // the alarm icon. A value of 0 still gives "0%" with the normal battery icon.
            val batteryIcon = when (vehiclePower.value) {
                "--" -> painterResource(id = R.drawable.ic_car_battery_alarm)
                else -> painterResource(id = R.drawable.ic_car_battery)
            }
            // fillMaxHeight followed by aspectRatio(1f) makes the icon a square whose side comes
            // from the bar's height after padding. The lidar and radar icons use the same sizing.
            Image(
                painter = batteryIcon, contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(
                        horizontal = dimensionResource(R.dimen.padding_small_m),
                        vertical = dimensionResource(R.dimen.padding_small_s)
                    )
                    .aspectRatio(1f)
            )
            Text(
                text = vehiclePower.value,
                color = colorResource(id = R.color.colorWhite),
                fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE)
            )
            Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))
            // Reading isLidarOk.value here subscribes this part of the composition to the derived
            // flag, so the icon swaps as soon as the health state changes.
            val lidarIcon = when (isLidarOk.value) {
                true -> painterResource(id = R.drawable.ic_lidar_ok)
                else -> painterResource(id = R.drawable.ic_lidar_alarm)
            }
            Image(
                painter = lidarIcon, contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(
                        horizontal = dimensionResource(R.dimen.padding_small_m),
                        vertical = dimensionResource(R.dimen.padding_small_s)
                    )
                    .aspectRatio(1f)
            )
            // The radar icon follows the same rule: the ok drawable shows only when the flag is
            // true, and every other radar value gets the alarm drawable.
            val radarIcon = when (isRadarOk.value) {
                true -> painterResource(id = R.drawable.ic_radar_ok)
                else -> painterResource(id = R.drawable.ic_radar_alarm)
            }
            Image(
                painter = radarIcon, contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(
                        horizontal = dimensionResource(R.dimen.padding_small_m),
                        vertical = dimensionResource(R.dimen.padding_small_s)
                    )
                    .aspectRatio(1f)
            )
        }
    }
}
