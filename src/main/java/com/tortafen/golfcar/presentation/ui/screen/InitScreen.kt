/*
 * First-time setup screen that collects a car name and a password typed twice, checks them, and
 * saves them before going to the home screen. The three text values and the dialog flag and
 * content live in remembered MutableState holders. The input callbacks write to these holders, the
 * confirm button reads them, and the dialog block reads what the button wrote. When all checks
 * pass, the screen saves the values, sends a login event and a hint event to the shared
 * AppViewModel, and only then calls onHome.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.MAX_INPUT_PASSWORD_LENGTH
import com.tortafen.golfcar.presentation.component.AlertDialogHelper
import com.tortafen.golfcar.presentation.component.BorderIconButton
import com.tortafen.golfcar.presentation.component.InputTextField
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent

import org.koin.compose.koinInject

/**
 * Tag passed to DebugHelper.debugLog from the confirm button handler.
 */
private val TAG: String = "InitScreen"

/**
 * Takes onHome as a navigation callback and calls it only after the settings are saved and both
 * view model events are sent.
 */
@Composable
fun InitScreen(onHome: () -> Unit) {
    // All three inputs start empty, so the confirm button shows the empty-field error until each
    // field has text.
    val carName: MutableState<String> = remember { mutableStateOf("") }
    val password: MutableState<String> = remember { mutableStateOf("") }
    val passwordAgain: MutableState<String> = remember { mutableStateOf("") }

    // The dialog is drawn only while this flag is true. Each error branch fills dialogState before
    // setting this flag, so the dialog never appears with content left over from a previous error.
    val showDialog: MutableState<Boolean> = remember { mutableStateOf(false) }
    val dialogState: MutableState<AlertDialogHelper.AlertDialogState> = remember {
        mutableStateOf(AlertDialogHelper.AlertDialogState())
    }

    // Matches one or more ASCII letters or digits. An empty string does not match, so the password
    // callbacks allow empty text separately to let the user clear a field.
    val regex = remember { "^[a-zA-Z0-9]+\$".toRegex() }

    // The AppViewModel is resolved through Koin. It receives the login and hint events on success.
    val model: AppViewModel = koinInject()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = dimensionResource(R.dimen.padding_medium),
                vertical = dimensionResource(R.dimen.padding_small_m)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header row has weight 1 and the form column below has weight 5, so the header gets
        // about one sixth of the height left after padding.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = dimensionResource(R.dimen.padding_medium)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(R.string.please_finish_first_setting),
                modifier = Modifier.weight(1.5f),
                style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText)
            )
            // The flexible spacer pushes the confirm button to the end of the row, away from the
            // title text.
            Spacer(Modifier.weight(1f))
            BorderIconButton(
                modifier = Modifier
                    .wrapContentHeight(align = Alignment.CenterVertically)
                    .padding(
                        top = dimensionResource(R.dimen.padding_small_m),
                        end = dimensionResource(R.dimen.padding_medium)
                    ),
                rowModifier = Modifier.padding(
                    horizontal = dimensionResource(R.dimen.padding_medium),
                    vertical = dimensionResource(R.dimen.padding_small_m)
                ),
                textModifier = Modifier,
                text = stringResource(R.string.confirm_ok),
                fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                cornerRadius = dimensionResource(R.dimen.btn_radius_size),
                containerColor = colorResource(R.color.colorGray5),
                contentColor = colorResource(R.color.colorWhiteText),
                onClick = {
                    DebugHelper.debugLog(TAG, "onClick confirm button")
                    if (password.value.isEmpty()
                        || passwordAgain.value.isEmpty()
                        || carName.value.isEmpty()
                    ) {
                        // The checks run in a fixed order: any empty field, then car name length,
                        // then password mismatch. Only the first failing check shows its message.
                        // For example, name "cart1" with passwords "ab12" and "ab13" passes the
                        // first two checks and shows the not-match error.
                        dialogState.value = AlertDialogHelper.AlertDialogState(
                            content = Utility.getString(R.string.setting_err_field_empty),
                            onConfirm = { showDialog.value = false }
                        )
                        showDialog.value = true
                    } else if (carName.value.length > 10) {
                        // The 10-character limit here is the same limit the car name field applies
                        // with take(10).
                        dialogState.value = AlertDialogHelper.AlertDialogState(
                            content = Utility.getString(R.string.setting_err_exceed_limit),
                            onConfirm = { showDialog.value = false }
                        )
                        showDialog.value = true
                    } else if (password.value != passwordAgain.value) {
                        dialogState.value = AlertDialogHelper.AlertDialogState(
                            content = Utility.getString(R.string.setting_err_pwd_not_match),
                            onConfirm = { showDialog.value = false }
                        )
                        showDialog.value = true
                    } else {
                        // The values are saved before the login event is sent, so any code
                        // reacting to login can already read the stored name and password.
                        settingCarNameAndPwd(carName.value, password.value)
                        // Two events are sent in a row: the login state set to true, then a hint
                        // message with the blue alert color and the value 3000.
                        model.onTriggerAppEvent(AppEvent.loginEvent(true))
                        model.onTriggerAppEvent(
                            AppEvent.delayedHintMessage(
                                Utility.getString(R.string.hint_setting_finished),
                                R.color.colorTopAlertBlue,
                                3000
                            )
                        )
                        // Navigation runs last, after the save and both events.
                        onHome()
                    }
                }
            )
        }
        // The three input groups share this column's height by weight 1 each, with spacers of
        // weight 0.2 between them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(5f)
                .padding(horizontal = dimensionResource(R.dimen.padding_large)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TextStyleHelper.MultipleStylesInText(stringResource(R.string.input_car_name))
                Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))

                // The car name field has no character filter, so any characters are accepted, but
                // only up to 10.
                InputTextField(
                    value = carName.value,
                    onValueChange = { newValue ->
                        carName.value = newValue.take(10)
                    },
                    hint = stringResource(R.string.input_max_limits_hint),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT)
                )
            }
            Spacer(Modifier.weight(0.2f))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TextStyleHelper.MultipleStylesInText(stringResource(R.string.input_car_pwd))
                Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))

                InputTextField(
                    value = password.value,
                    onValueChange = { newValue ->
                        val limitedText = newValue.take(MAX_INPUT_PASSWORD_LENGTH)
                        if (limitedText.isEmpty() || limitedText.matches(regex)) {
                            password.value = limitedText
                        }
                    },
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT)
                )
            }
            Spacer(Modifier.weight(0.2f))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TextStyleHelper.MultipleStylesInText(stringResource(R.string.input_car_pwd_again))
                Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))

                InputTextField(
                    value = passwordAgain.value,
                    onValueChange = { newValue ->
                        val limitedText = newValue.take(MAX_INPUT_PASSWORD_LENGTH)
                        if (limitedText.isEmpty() || limitedText.matches(regex)) {
                            // The repeat field uses the same cut and filter as the password field.
                            // Both accept the same characters, so the mismatch check compares only
                            // their contents.
                            passwordAgain.value = limitedText
                        }
                    },
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT)
                )
            }
        }
        // The dialog exists only while the flag is true. Setting the flag to false removes it from
        // composition.
        if (showDialog.value) {
            AlertDialogHelper.CustomAlertDialog(showDialog.value,
                dialogState.value.title,
                dialogState.value.content,
                dialogState.value.confirmText.ifEmpty { stringResource(R.string.confirm_ok) },
                dialogState.value.dismissText,
                {
                    // The confirm action runs onConfirm, then hides the dialog, then runs
                    // onDismiss, in that order.
                    dialogState.value.onConfirm()
                    showDialog.value = false
                    dialogState.value.onDismiss()
                },
                { showDialog.value = false })
        }
    }
}

/**
 * Writes both values through SettingManager using the application context. It is called only from
 * the success branch of the confirm button, after every check has passed.
 */
private fun settingCarNameAndPwd(carName: String, pwd: String) {
    SettingManager.setCarName(MyApplication.appContext, carName)
    SettingManager.setCarPassword(MyApplication.appContext, pwd)
}
