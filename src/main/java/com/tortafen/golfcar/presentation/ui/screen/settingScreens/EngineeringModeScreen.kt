/*
 * Builds the engineering-mode settings screen: a header row with a back arrow and title, above a
 * scrollable list of rows for the MQTT IP, the login password, the admin password, two on/off
 * switches and an e-stop release. Two dialog slots are shared by all rows: an edit dialog
 * (showEdit with editDialogInfo) and an alert dialog (showAlert with alertDialogInfo). A row's
 * click handler fills the matching state object and sets its show flag, and the dialogs composed
 * at the end of EngineeringModeScreen read those states on the next recomposition. A password
 * change takes two steps: the edit dialog's confirm callback fills the alert state, and only that
 * alert's confirm writes the new password to SettingManager. The switches read their values from
 * SettingManager once, when first composed, and write each toggle straight back.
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.MAX_INPUT_PASSWORD_LENGTH
import com.tortafen.golfcar.presentation.component.AlertDialogHelper
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent

/**
 * 工程模式頁面
 */

private const val TAG = "EngineeringModeScreen"

/**
 * Hosts every row and both dialogs; onBack is called only from the header arrow, and
 * sharedViewModel supplies the live vehicle state checked by the e-stop row.
 */
@Composable
fun EngineeringModeScreen(
    navHostController: NavHostController,
    onBack: () -> Unit,
    sharedViewModel: SharedViewModel,
    appViewModel: AppViewModel
) {
    // Called first, on every composition of this screen, before any of the remembered state below
    // is read.
    ComposeUtility.ForceNavigateToDrivingPage(navHostController)

    // Gates the one alert dialog composed at the bottom; the password confirmations and both
    // e-stop messages all reuse it.
    val showAlert = remember {
        mutableStateOf(false)
    }
    // Holds the text and callbacks for the alert; a handler may set this and showAlert in either
    // order, because both are Compose state and the dialog sees both on the next recomposition.
    val alertDialogInfo = remember {
        mutableStateOf(AlertDialogHelper.AlertDialogState())
    }

    // Gates the one edit dialog composed at the bottom; each onEditedTextConfirm callback below
    // clears it again.
    val showEdit = remember {
        mutableStateOf(false)
    }
    // Holds the title, button texts, input limits and confirm callback for the edit dialog; it is
    // replaced whole on each row click.
    val editDialogInfo = remember {
        mutableStateOf(AlertDialogHelper.AlertDialogState())
    }

    // Read from SettingManager only once per composition lifetime; the MQTT confirm callback
    // updates it directly, so the row shows the new IP without reading the setting again.
    val mqttIp = remember {
        mutableStateOf(
            SettingManager.getMqttIp(MyApplication.appContext)
        )
    }

    // Splits the height by weight: the header gets 1 part and the list 5 parts, so with 600dp left
    // after padding the header is 100dp and the list box 500dp.
    Column(
        Modifier
            .fillMaxSize()
            .padding(
                horizontal = dimensionResource(R.dimen.padding_medium),
                vertical = dimensionResource(R.dimen.padding_small_m)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The weight of 1 here against 5 on the list box fixes the header at one sixth of the
        // column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {

            Row(
                Modifier
                    .fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fillMaxHeight with aspectRatio(1f) makes the back arrow a square as tall as the
                // header; the whole square is the tap target.
                Image(
                    painter = painterResource(id = R.drawable.ic_arrow_left),
                    contentDescription = null,
                    Modifier
                        .fillMaxHeight()
                        .aspectRatio(1f)
                        .clickable {
                            onBack()
                        }
                )

                Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))

                Text(
                    text = stringResource(R.string.engineering_mode_setting),
                    Modifier
                        .fillMaxHeight()
                        .wrapContentHeight(Alignment.CenterVertically),
                    style = TextStyleHelper.styleBoldTitleLeft(
                        colorRes = R.color.colorWhiteText
                    )

                )

                // Takes up the rest of the header width after the title.
                Spacer(Modifier.weight(1f))

            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(5f)
                .padding(dimensionResource(R.dimen.padding_large)),
            contentAlignment = Alignment.TopStart
        ) {
            // Lets the settings list scroll inside its 5-weight box when the rows are taller than
            // the box.
            val scrollState = rememberScrollState()
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Opens the edit dialog with digit-only input; on confirm the text updates the
                // shown value, is saved through SettingManager, is sent to AppViewModel as
                // changeMqttIpEvent and the dialog is closed, in that order.
                InfoItem(
                    title = stringResource(R.string.engineering_mode_screen_mqtt_ip),
                    info = mqttIp.value,
                    onClick = {
                        DebugHelper.debugLog(TAG, "click mqtt ip")


                        val confirmButtonText = Utility.getString(R.string.confirm_ok)
                        val dismissButtonText = Utility.getString(R.string.confirm_cancel)

                        val dialogState = AlertDialogHelper.AlertDialogState(
                            title = "更改MQTT IP",
                            confirmText = confirmButtonText,
                            dismissText = dismissButtonText,
                            isDigit = true,
                            onEditedTextConfirm = { editText ->
                                mqttIp.value = editText
                                SettingManager.setMqttIp(MyApplication.appContext, editText)
                                appViewModel.onTriggerAppEvent(AppEvent.changeMqttIpEvent(editText))
                                showEdit.value = false
                            },
                            content = ""
                        )

                        editDialogInfo.value = dialogState
                        showEdit.value = true
                    }
                )


                // Login password: an empty entry just closes the edit dialog with nothing saved; a
                // non-empty entry closes it and opens a confirmation alert, and only that alert's
                // confirm saves the text with setCarPassword.
                InfoItem(
                    title = stringResource(R.string.engineering_mode_modify_login_password),
                    info = stringResource(R.string.modify_screen_title),
                    onClick = {
                        DebugHelper.debugLog(TAG, "修改登入密碼")

                        val title =
                            Utility.getString(R.string.engineering_mode_modify_login_password)
                        val confirmButtonText = Utility.getString(R.string.confirm_ok)
                        val dismissButtonText = Utility.getString(R.string.confirm_cancel)

                        val dialogState = AlertDialogHelper.AlertDialogState(
                            onEditedTextConfirm = { editText ->
                                if (editText.isNotEmpty()) {
                                    // The alert and the closing of the edit dialog are set in the
                                    // same callback, so one dialog replaces the other on the next
                                    // recomposition.
                                    showAlert.value = true
                                    // This shadows the outer confirmButtonText and is used as the
                                    // alert's message, not as a button label; confirmText is left
                                    // unset, so the alert falls back to confirm_ok when it is
                                    // empty.
                                    val confirmButtonText =
                                        Utility.getString(R.string.engineering_mode_modify_confirm)
                                    val dismissButtonText =
                                        Utility.getString(R.string.confirm_cancel)
                                    // onDismiss is empty because the alert wrapper below clears
                                    // showAlert itself on dismiss and never calls this callback.
                                    alertDialogInfo.value =
                                        AlertDialogHelper.AlertDialogState(
                                            content = confirmButtonText,
                                            dismissText = dismissButtonText,
                                            onConfirm = {
                                                SettingManager.setCarPassword(
                                                    MyApplication.appContext,
                                                    editText
                                                )
                                                showAlert.value = false
                                            },
                                            onDismiss = {
                                            }
                                        )

                                }
                                showEdit.value = false
                            },
                            title = title,
                            content = "",
                            confirmText = confirmButtonText,
                            dismissText = dismissButtonText,
                            isLetterOrDigit = true,
                            limitLetters = MAX_INPUT_PASSWORD_LENGTH
                        )
                        editDialogInfo.value = dialogState
                        showEdit.value = true

                    }
                )

                // Admin password: the same two-step flow as the login password, input limited to
                // letters or digits and MAX_INPUT_PASSWORD_LENGTH, but the confirmed text goes to
                // setAdminPassword.
                InfoItem(
                    title = stringResource(R.string.engineering_mode_modify_admin_password),
                    info = stringResource(R.string.modify_screen_title),
                    onClick = {
                        DebugHelper.debugLog(TAG, "修改萬用密碼")
                        val title =
                            Utility.getString(R.string.engineering_mode_modify_admin_password)
                        val confirmButtonText = Utility.getString(R.string.confirm_ok)
                        val dismissButtonText = Utility.getString(R.string.confirm_cancel)

                        val dialogState = AlertDialogHelper.AlertDialogState(
                            onEditedTextConfirm = { editText ->
                                if (editText.isNotEmpty()) {
                                    // Raises the confirmation alert while the edit dialog is
                                    // closed further down in the same callback.
                                    showAlert.value = true
                                    val confirmButtonText =
                                        Utility.getString(R.string.engineering_mode_modify_confirm)
                                    val dismissButtonText =
                                        Utility.getString(R.string.confirm_cancel)
                                    // The edited text is captured by this onConfirm closure, so
                                    // the value saved is the one typed before the alert opened.
                                    alertDialogInfo.value =
                                        AlertDialogHelper.AlertDialogState(
                                            content = confirmButtonText,
                                            dismissText = dismissButtonText,
                                            onConfirm = {
                                                SettingManager.setAdminPassword(
                                                    MyApplication.appContext,
                                                    editText
                                                )
                                                showAlert.value = false
                                            },
                                            onDismiss = {
                                            }
                                        )

                                }
                                showEdit.value = false
                            },
                            title = title,
                            content = "",
                            confirmText = confirmButtonText,
                            dismissText = dismissButtonText,
                            isLetterOrDigit = true,
                            limitLetters = MAX_INPUT_PASSWORD_LENGTH
                        )

                        editDialogInfo.value = dialogState
                        showEdit.value = true

                    }
                )

                // The content slot composes selectLoginNeeded, so the switch and its stored value
                // belong to this row.
                InfoSwitchItem(
                    title = stringResource(R.string.engineering_mode_screen_login_needed),
                    description = "",
                    content = {
                        selectLoginNeeded(SwitchType.LoginNeeded)
                    }
                )

                // Same switch composable with the other SwitchType; since remember is keyed by
                // call site, each row keeps its own checked state.
                InfoSwitchItem(
                    title = stringResource(R.string.engineering_mode_screen_web_platform_supported),
                    description = "",
                    content = {
                        selectLoginNeeded(SwitchType.PlatFormSupported)
                    }
                )


                // Reads the current vehicle state when tapped; if estopButton is 1 it only shows a
                // message, otherwise it asks for confirmation and on confirm sends
                // stopFencingFunctionEvent. A null estopButton counts as not pressed and leads to
                // the confirmation.
                InfoItem(
                    title = stringResource(R.string.engineering_mode_screen_release_eStop_mode),
                    info = stringResource(R.string.engineering_mode_screen_release_eStop_release),
                    onClick = {
                        DebugHelper.debugLog(TAG, "解除ESTOP")

                        val shareState = sharedViewModel.vehicleState.value
                        val currentEStop = shareState.estopButton

                        if (currentEStop != null && currentEStop == 1) {

                            // Only content is set, so this alert has no onConfirm action and its
                            // button label falls back to confirm_ok in the wrapper below.
                            alertDialogInfo.value =
                                AlertDialogHelper.AlertDialogState(
                                    content = Utility.getString(R.string.engineering_mode_screen_release_estop_btn_first),
                                )

                            showAlert.value = true
                            // Leaves only this onClick lambda, so the confirmation state below is
                            // not built while the button reads 1.
                            return@InfoItem

                        }

                        val confirmButtonText =
                            Utility.getString(R.string.engineering_mode_screen_release_estop_btn_confirm)
                        val dismissButtonText =
                            Utility.getString(R.string.confirm_cancel)
                        alertDialogInfo.value =
                            AlertDialogHelper.AlertDialogState(
                                content = confirmButtonText,
                                dismissText = dismissButtonText,
                                onConfirm = {
                                    sharedViewModel.onTriggerShareViewModelEvent(
                                        ShareViewModelEvent.stopFencingFunctionEvent
                                    )
                                }
                            )
                        showAlert.value = true
                    }
                )
            }

        }
    }

    // On confirm the state's onConfirm runs first and the alert is then closed; on dismiss the
    // alert just closes, and the state's onDismiss is never called.
    if (showAlert.value) {
        AlertDialogHelper.CustomAlertDialog(
            show = showAlert.value,
            title = alertDialogInfo.value.title,
            content = alertDialogInfo.value.content,
            confirmText = if (alertDialogInfo.value.confirmText.isEmpty()) {
                // Fallback label for alert states built without confirmText, such as the e-stop
                // message and the password confirmations.
                stringResource(R.string.confirm_ok)
            } else alertDialogInfo.value.confirmText,
            dismissText = alertDialogInfo.value.dismissText,
            onConfirm = {
                alertDialogInfo.value.onConfirm()
                showAlert.value = false
            },
            onDismiss = {
                showAlert.value = false
            }
        )
    }

    // initialText is always empty, so the current IP or password is never prefilled; the input
    // rules and length limit come from the state set by the row that was tapped.
    if (showEdit.value) {

        // On confirm the text goes to the state's onEditedTextConfirm, which closes the dialog
        // itself, and then to the state's onDismiss; on dismiss only showEdit is cleared.
        AlertDialogHelper.CustomEditAlertDialog(
            show = showEdit.value,
            title = editDialogInfo.value.title,
            initialText = "",
            confirmText = editDialogInfo.value.confirmText,
            dismissText = editDialogInfo.value.dismissText,
            onDismiss = {
                DebugHelper.debugLog(TAG, "dismiss dialog")
                showEdit.value = false
            },
            onConfirm = { editText ->
                editDialogInfo.value.onEditedTextConfirm(editText)
                editDialogInfo.value.onDismiss()
            },
            isDigit = editDialogInfo.value.isDigit,
            isLetterOrDigit = editDialogInfo.value.isLetterOrDigit,
            limitLetters = editDialogInfo.value.limitLetters
        )
    }
}

/**
 * 依類型顯示並切換「需要登入」或「支援網頁平台」設定的開關
 */
@Composable
internal fun selectLoginNeeded(type : SwitchType) {

    // Shows and toggles the stored login-needed or web-platform setting chosen by type; the
    // initial value is read from SettingManager once, when this call site is first composed, so
    // changes made elsewhere while the screen is shown are not picked up.
    val checked = remember {
        mutableStateOf(
            when(type){
                // Both branches of this when read a stored Boolean, one setting per SwitchType
                // value.
                SwitchType.PlatFormSupported -> SettingManager.getWebPlatformSupported(MyApplication.appContext)
                SwitchType.LoginNeeded -> SettingManager.getLoginNeeded(MyApplication.appContext)
            }
        )
    }

    // Each toggle writes the new value to SettingManager first and only then updates the local
    // state that redraws the switch.
    Switch(
        checked = checked.value,
        onCheckedChange = { isChecked ->

            when(type){
                // The branches mirror the read above, so each SwitchType reads and writes the same
                // setting.
                SwitchType.PlatFormSupported -> SettingManager.setWebPlatformSupported(MyApplication.appContext, isChecked)
                SwitchType.LoginNeeded -> SettingManager.setLoginNeeded(MyApplication.appContext, isChecked)
            }

            checked.value = isChecked
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = colorResource(R.color.colorWhiteText),
            checkedTrackColor = colorResource(R.color.colorBlack),
            uncheckedThumbColor = colorResource(R.color.colorBlack)
        )
    )
}

/**
 * Draws one tappable settings row with a gray divider spaced above it, the title on the left and
 * the info text in blue at the far side.
 */
@Composable
private fun InfoItem(
    title: String,
    info: String,
    onClick: (() -> Unit)? = null

) {
    // Each row carries its own top spacing and divider, so the first row in the list also gets a
    // divider above it.
    Spacer(
        Modifier.size(dimensionResource(R.dimen.padding_medium))
    )

    HorizontalDivider(
        thickness = 1.dp,
        color = colorResource(id = R.color.colorGray)
    )

    Spacer(
        Modifier.size(dimensionResource(R.dimen.padding_medium))
    )

    // With no onClick the row gets a plain Modifier and ignores taps; otherwise the whole row,
    // both texts included, is the tap target.
    Row(
        modifier = if (onClick != null) {
            Modifier.clickable {
                onClick()
            }
        } else Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            style = TextStyleHelper.styleContentLeft(
                colorRes = R.color.colorWhiteText
            )
        )
        // The weighted spacer pushes the info text away from the title, toward the row's end.
        Spacer(Modifier.weight(1f))
        Text(
            text = info,
            style = TextStyleHelper.styleContentLeft(
                colorRes = R.color.colorBlueText
            )
        )
    }
}

/**
 * Draws a settings row in the same style as InfoItem, but the trailing slot holds any composable,
 * here a switch, instead of info text; the row itself takes no clicks.
 */
@Composable
private fun InfoSwitchItem(
    title: String,
    description: String,
    content: (@Composable () -> Unit)? = null
) {
    Spacer(
        Modifier.size(dimensionResource(R.dimen.padding_medium))
    )

    HorizontalDivider(
        thickness = 1.dp,
        color = colorResource(id = R.color.colorGray)
    )

    Spacer(
        Modifier.size(dimensionResource(R.dimen.padding_medium))
    )

    // No click handling at this level; taps reach only the controls passed in content.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            style = TextStyleHelper.styleContentLeft(
                colorRes = R.color.colorWhiteText
            )
        )
        Spacer(Modifier.weight(1f))

        // A null content leaves the row with the title and spacer only.
        content?.invoke()
    }
}
