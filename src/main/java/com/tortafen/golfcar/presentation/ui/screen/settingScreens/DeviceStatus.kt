/*
 * Renders a settings page listing on-board devices, each with a colored status badge. The screen
 * builds a title bar and two columns of rows. Each row passes its localized label to getLeftImage
 * for an icon and to getDeviceStatusButton for the badge. The badge reads GNSS and device-health
 * values from the shared view model and reduces each one to null, true or false. That result picks
 * the badge text, background color and content color. A device is identified only by its resolved
 * label text, so every comparison depends on the same string resources resolving to the same text
 * within one composition.
 */
package com.tortafen.golfcar.presentation.ui.screen.settingScreens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.tortafen.golfcar.R
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.NonBorderIconButton
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

/**
 * Top-level screen. It splits the height between a title bar and a device area, and forwards the
 * shared view model to every badge so each row reads the same state.
 */
@Composable
fun DeviceStatusScreen(navHostController: NavHostController, onBack: () -> Unit, sharedViewModel: SharedViewModel) {
    // Runs before any layout is emitted, on every composition of this screen.
    ComposeUtility.ForceNavigateToDrivingPage(navHostController)

    // The outer padding is applied once here, so the title and device boxes share the same inset
    // edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = dimensionResource(R.dimen.padding_medium),
                vertical = dimensionResource(R.dimen.padding_small_m),
            )
    ) {
        //Title
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f), contentAlignment = Alignment.TopStart
        ) {
            // The back arrow and the title share one row that fills the title box, so the arrow's
            // height follows the box height.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                //Back button
                Image(
                    painter = painterResource(id = R.drawable.ic_arrow_left),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(1f)
                        .clickable {
                            // The arrow is square because it combines fillMaxHeight with
                            // aspectRatio(1f). Its side equals the title row height, so the tap
                            // target grows and shrinks with that row.
                            onBack()
                        }
                )

                Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))

                //Text
                Text(
                    stringResource(R.string.setting_screen_device_status),
                    modifier = Modifier
                        .fillMaxHeight()
                        .wrapContentHeight(Alignment.CenterVertically)
                        .clickable {},
                    style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText),
                )
            }

            // This text is a sibling of the Row inside the same Box. Because it is aligned
            // CenterEnd, it is drawn over the right end of the title row rather than placed after
            // it.
            Text(
                stringResource(R.string.device_screen_call_help),
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(dimensionResource(R.dimen.padding_medium)),
                style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText),
            )
        }

        // With weights 1 and 5, the title takes one sixth of the height left after padding. For
        // example, 600 dp splits into 100 dp for the title and 500 dp for the devices.
        Box(modifier = Modifier.fillMaxWidth().weight(5f), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimensionResource(R.dimen.padding_medium)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                //Column1
                Column(modifier = Modifier.fillMaxHeight().weight(1f)) {
                    // These label strings double as device keys. getLeftImage and
                    // getDeviceStatusButton match them against the same string resources, so
                    // editing a resource text changes nothing here.
                    val list = listOf(
                        stringResource(R.string.device_screen_device_gps),
                        stringResource(R.string.device_screen_device_radar),
                        stringResource(R.string.device_screen_device_lidar),
                        stringResource(R.string.device_screen_device_env_camera)
                    )

                    // Each row gets weight 1, so the four rows share the column height equally
                    // after the fixed spacers.
                    list.indices.forEach { i ->
                        //Child
                        NonBorderIconButton(
                            Modifier.fillMaxWidth().weight(1f),
                            text = list[i],
                            leftContent = { getLeftImage(list[i]) },
                            rightContent = {
                                getDeviceStatusButton(
                                    sharedViewModel = sharedViewModel,
                                    modifier = Modifier
                                        .width(dimensionResource(R.dimen.device_check_status_width))
                                        .align(alignment = Alignment.CenterHorizontally), deviceType = list[i]
                                )
                            },
                            containerColor = colorResource(R.color.colorWhite),
                            onClick = {}
                        )

                        // A spacer is added only between rows, never after the last one, so four
                        // rows get three spacers.
                        if (i < list.size - 1) {
                            //Spacer
                            Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))
                        }
                    }
                }

                //Spacer
                Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))

                //Column2
                Column(modifier = Modifier.fillMaxHeight().weight(1f)) {
                    // This column lists three devices, matched by label in the same way as the
                    // first column.
                    val itemText = listOf(
                        stringResource(R.string.device_screen_device_battery_module),
                        stringResource(R.string.device_screen_device_tier_sensor),
                        stringResource(R.string.device_screen_device_car_locked)
                    )

                    itemText.indices.forEach { i ->
                        //Child
                        NonBorderIconButton(
                            Modifier.fillMaxWidth().weight(1f),
                            text = itemText[i],
                            leftContent = { getLeftImage(itemText[i]) },
                            rightContent = {
                                getDeviceStatusButton(
                                    sharedViewModel = sharedViewModel,
                                    modifier = Modifier
                                        .width(dimensionResource(R.dimen.device_check_status_width))
                                        .align(alignment = Alignment.CenterHorizontally),
                                    deviceType = itemText[i]
                                )
                            },
                            containerColor = colorResource(R.color.colorWhite),
                            onClick = {}
                        )

                        // Three rows get two spacers here. One more spacer and a weight-1 offset
                        // follow the loop, giving three fixed spacers and four equal weight slots,
                        // as in column 1. That makes these rows line up with the first three rows
                        // of column 1.
                        if (i < itemText.size - 1) {
                            //Spacer
                            Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))
                        }
                    }

                    //Spacer
                    Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))

                    //Offset
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Picks a square icon by comparing the label with each device string in order, and the first equal
 * branch wins. A label that matches none of them falls back to the alarm icon.
 */
@Composable
fun getLeftImage(device: String) {
    Image(
        painter = painterResource(
            id =
            when (device) {
                // Every branch calls stringResource, so the comparison uses text resolved for the
                // current configuration, just like the labels built by the screen.
                stringResource(R.string.device_screen_device_gps) -> R.drawable.ic_wifi
                stringResource(R.string.device_screen_device_5G) -> R.drawable.ic_wifi_5g
                stringResource(R.string.device_screen_device_radar) -> R.drawable.ic_radar
                stringResource(R.string.device_screen_device_lidar) -> R.drawable.ic_lidar
                stringResource(R.string.device_screen_device_env_camera) -> R.drawable.ic_camera
                stringResource(R.string.device_screen_device_battery_module) -> R.drawable.ic_battery
                stringResource(R.string.device_screen_device_tier_sensor) -> R.drawable.ic_tire_pressure
                stringResource(R.string.device_screen_device_car_locked) -> R.drawable.ic_lock
                else -> R.drawable.ic_alarm
            }
        ),
        contentDescription = null,
        modifier = Modifier
            .fillMaxHeight()
            .aspectRatio(1f)
    )
}

/**
 * Maps a check result to a badge background. True gives transparent. False and null both give
 * light red, so an untested device looks the same as a failed one.
 */
@Composable
fun getBackgroundColor(b: Boolean?): Color {
    return if (b == null) {
        colorResource(R.color.colorLightRed)
    } else {
        if (b) {
            colorResource(R.color.transparent)
        } else {
            colorResource(R.color.colorLightRed)
        }
    }
}

/**
 * Mirrors getBackgroundColor. True gives black text on the transparent badge, while false and null
 * give white text on the light red badge.
 */
@Composable
fun getContentColor(b: Boolean?): Color {
    return if (b == null) {
        colorResource(R.color.colorWhiteText)
    } else {
        if (b) {
            colorResource(R.color.colorBlack)
        } else {
            colorResource(R.color.colorWhiteText)
        }
    }
}

/**
 * Builds one status badge for a device label. It reads the current GNSS and health snapshots,
 * turns each raw value into a three-way result, and then runs three parallel label-matching chains
 * for text, background and content color. Adding a device means adding a branch to all three
 * chains and to getLeftImage.
 */
@Composable
fun getDeviceStatusButton(
    sharedViewModel: SharedViewModel,
    modifier: Modifier,
    deviceType: String
) {
    // The state values are read once at the start of each composition, so all badges drawn in that
    // pass see the same snapshot.
    val gnssData = sharedViewModel.gnssState.value

    // Only a positionQuality of exactly 0 gives false. A null or any other value, such as 4,
    // counts as located. Because isLocated is a plain Boolean, the GPS badge never uses the null
    // colors.
    val isLocated = gnssData.positionQuality == null || gnssData.positionQuality != 0

    val deviceHealth = sharedViewModel.deviceHealthState.value

    // null means the device has not reported a status yet
    val check5G = deviceHealth.device5G?.let { it.toInt() == 1 }

    // The radar counts as healthy only when its value converts to 7. A value of 1, which is
    // healthy for the other devices, gives false here.
    val checkRadar = deviceHealth.radar?.let { it.toInt() == 7 }

    // The remaining checks treat exactly 1 as healthy. A value of 0 or 2 gives false, and an
    // absent value stays null.
    val checkLidar = deviceHealth.lidar?.let { it.toInt() == 1 }

    val checkCamera = deviceHealth.camera?.let { it.toInt() == 1 }

    val checkDeviceBattery = deviceHealth.deviceBattery?.let { it.toInt() == 1 }

    val checkDeviceTire = deviceHealth.deviceTire?.let { it.toInt() == 1 }

    val checkDeviceCarLock = deviceHealth.deviceCarlock?.let { it.toInt() == 1 }

    // The first branch whose label equals deviceType decides the text. A label matching no branch
    // gets an empty string.
    val buttonText: String = when {
        deviceType == stringResource(R.string.device_screen_device_gps) -> {
            // GPS has only two text outcomes because isLocated cannot be null.
            if (isLocated) {
                "已定位"
            } else {
                "未定位"
            }
        }

        deviceType == stringResource(R.string.device_screen_device_5G) -> {
            // For each health-checked device, null selects a label distinct from both the true and
            // the false labels, so an unreported device reads differently from a faulty one.
            when (check5G) {
                null -> "未檢測"
                true -> "正常"
                false -> "異常"
            }
        }

        deviceType == stringResource(R.string.device_screen_device_radar) -> {

            when (checkRadar) {
                null -> "未檢測"
                true -> "正常"
                false -> "異常"
            }
        }

        deviceType == stringResource(R.string.device_screen_device_lidar) -> {
            when (checkLidar) {
                null -> "未檢測"
                true -> "正常"
                false -> "異常"
            }
        }

        deviceType == stringResource(R.string.device_screen_device_env_camera) -> {
            when (checkCamera) {
                null -> "未檢測"
                true -> "正常"
                false -> "異常"
            }
        }

        deviceType == stringResource(R.string.device_screen_device_battery_module) -> {
            when (checkDeviceBattery) {
                null -> "未檢測"
                true -> "正常"
                false -> "異常"
            }
        }

        deviceType == stringResource(R.string.device_screen_device_tier_sensor) -> {
            when (checkDeviceTire) {
                null -> "未檢測"
                true -> "正常"
                false -> "異常"
            }
        }

        deviceType == stringResource(R.string.device_screen_device_car_locked) -> {
            when (checkDeviceCarLock) {
                null -> "未檢測"
                true -> "正常"
                // For the car lock, false selects a label of its own instead of the fault label
                // used by the other devices. The badge color is still light red, as for any false
                // result.
                false -> "已鎖定"
            }
        }

        else -> {
            ""
        }
    }

    // The same corner radius is used for every badge, whatever its state.
    val radius = dimensionResource(R.dimen.btn_radius_size_l)

    // This chain follows the same branch order and the same check value for each label as the text
    // chain. Keeping the three chains in step keeps the text and colors in agreement.
    val bgColor: Color = when {
        deviceType == stringResource(R.string.device_screen_device_gps) -> {
            getBackgroundColor(isLocated)
        }

        deviceType == stringResource(R.string.device_screen_device_5G) -> {
            getBackgroundColor(check5G)
        }

        deviceType == stringResource(R.string.device_screen_device_radar) -> {
            getBackgroundColor(checkRadar)
        }

        deviceType == stringResource(R.string.device_screen_device_lidar) -> {
            getBackgroundColor(checkLidar)
        }

        deviceType == stringResource(R.string.device_screen_device_env_camera) -> {
            getBackgroundColor(checkCamera)
        }

        deviceType == stringResource(R.string.device_screen_device_battery_module) -> {
            getBackgroundColor(checkDeviceBattery)
        }

        deviceType == stringResource(R.string.device_screen_device_tier_sensor) -> {
            getBackgroundColor(checkDeviceTire)
        }

        deviceType == stringResource(R.string.device_screen_device_car_locked) -> {
            getBackgroundColor(checkDeviceCarLock)
        }

        else -> {
            // An unknown label is treated as null, so it gets the light red background.
            getBackgroundColor(null)
        }
    }

    // The content color uses the same per-device check value as the background, so the text color
    // stays readable on that badge's fill.
    val contentColor: Color = when {
        deviceType == stringResource(R.string.device_screen_device_gps) -> {
            getContentColor(isLocated)
        }

        deviceType == stringResource(R.string.device_screen_device_5G) -> {
            getContentColor(check5G)
        }

        deviceType == stringResource(R.string.device_screen_device_radar) -> {
            getContentColor(checkRadar)
        }

        deviceType == stringResource(R.string.device_screen_device_lidar) -> {
            getContentColor(checkLidar)
        }

        deviceType == stringResource(R.string.device_screen_device_env_camera) -> {
            getContentColor(checkCamera)
        }

        deviceType == stringResource(R.string.device_screen_device_battery_module) -> {
            getContentColor(checkDeviceBattery)
        }

        deviceType == stringResource(R.string.device_screen_device_tier_sensor) -> {
            getContentColor(checkDeviceTire)
        }

        deviceType == stringResource(R.string.device_screen_device_car_locked) -> {
            getContentColor(checkDeviceCarLock)
        }

        else -> {
            // An unknown label gets white text, which matches the light red background chosen for
            // it above.
            getContentColor(null)
        }
    }

    // The caller's modifier sets the fixed badge width and centering. The badge has an empty click
    // action, so it only displays the computed text and colors.
    NonBorderIconButton(
        modifier,
        text = buttonText,
        cornerRadius = radius,
        containerColor = bgColor,
        contentColor = contentColor,
        onClick = {}
    )
}
