/*
 * Shows a password prompt for the car and gates operation behind it, announcing on entry that
 * login is needed. The confirm button compares the typed text with the stored car password. On a
 * match it persists the login flag, raises a login event, and then either resumes auto driving or
 * queues a hint before calling onHome. On a mismatch it fills alertDialogState and sets showAlert,
 * which makes the dialog at the end of the layout appear; the three remembered values carry this
 * state between recompositions.
 */
package com.tortafen.golfcar.presentation.ui.screen.settingScreens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.MAX_INPUT_PASSWORD_LENGTH
import com.tortafen.golfcar.presentation.component.AlertDialogHelper
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.BorderIconButton
import com.tortafen.golfcar.presentation.component.InputTextField
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent

import org.koin.compose.koinInject

private const val TAG = "LoginScreen"

/**
 * isFromAutoDrivingAction only picks which path runs after a successful login, and appViewModel
 * comes from Koin unless a caller passes one in.
 */
@Composable
fun LoginScreen(
    navHostController: NavHostController,
    onHome: () -> Unit,
    onBack: () -> Unit,
    onRouteSelect: () -> Unit,
    isFromAutoDrivingAction: Boolean = false,
    sharedViewModel: SharedViewModel,
    appViewModel: AppViewModel = koinInject()
) {
    // Holds the typed password; the field's onValueChange caps its length before storing it.
    var pwdInput by remember { mutableStateOf("") }
    var showAlert by remember { mutableStateOf(false) }
    // Built in the confirm handler just before showAlert is set, so the dialog always reads the
    // content for the current failure.
    var alertDialogState by remember { mutableStateOf(AlertDialogHelper.AlertDialogState()) }

    // Keyed on Unit, so the blue hint bar is requested once when the screen enters composition,
    // not again on each recomposition.
    LaunchedEffect(Unit) {
        DebugHelper.debugLog(TAG, "LoginScreen: LaunchedEffect")
        appViewModel.onTriggerAppEvent(
            AppEvent.showTopAlertBarEvent(
                Utility.getString(R.string.hint_login_before_operate),
                R.color.colorTopAlertBlue,
                3000
            )
        )
    }

    // Sits in the composable body rather than in an effect, so it is called again on every
    // recomposition of this screen.
    ComposeUtility.ForceNavigateToDrivingPage(navHostController)

    DebugHelper.debugLog(TAG, "LoginScreen: isFromAutoDrivingAction: $isFromAutoDrivingAction")

    // The header box has weight 1 and the input box weight 5, so the header gets one sixth of the
    // height left after padding.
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
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fillMaxHeight with aspectRatio(1f) makes the back arrow a square as tall as the
                // header row.
                Image(
                    painter = painterResource(R.drawable.ic_arrow_left),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(1f)
                        .clickable {
                            onBack()
                        }
                )

                Spacer(
                    Modifier
                        .size(
                            dimensionResource(R.dimen.component_spacer)
                        )
                )

                Text(
                    modifier = Modifier
                        .fillMaxHeight()
                        .wrapContentHeight(Alignment.CenterVertically),
                    text = stringResource(R.string.login_screen_title),
                    style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText)
                )

                // Takes all the free width, pushing the confirm button to the right end of the
                // row.
                Spacer(Modifier.weight(1f))

                // Resolved here because stringResource is composable and cannot be called inside
                // the onClick lambda below.
                val hintLoginAlready = stringResource(R.string.hint_login_already)

                BorderIconButton(
                    modifier = Modifier
                        .wrapContentHeight(Alignment.CenterVertically)
                        .padding(
                            top = dimensionResource(R.dimen.padding_small_m),
                            end = dimensionResource(R.dimen.padding_medium)
                        ),
                    rowModifier = Modifier.padding(
                        horizontal = dimensionResource(R.dimen.padding_medium),
                        vertical = dimensionResource(R.dimen.padding_small_m)
                    ),
                    cornerRadius = dimensionResource(R.dimen.btn_radius_size),
                    textModifier = Modifier,
                    text = stringResource(R.string.confirm_ok),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    borderColor = colorResource(R.color.colorGray5),
                    contentColor = colorResource(R.color.colorWhiteText),
                    onClick = {
                        DebugHelper.debugLog(TAG, "onClick confirm button")

                        //Validate pwd input
                        if (pwdInput != SettingManager.getCarPassword(MyApplication.appContext)) {
                            // Exact string comparison, so an empty or partial input fails like any
                            // other mismatch. This callback and the dialog's own onConfirm both
                            // set showAlert to false.
                            alertDialogState = AlertDialogHelper.AlertDialogState(
                                content = Utility.getString(R.string.login_screen_err_pwd),
                                onConfirm = {
                                    DebugHelper.debugLog(TAG, "onClick confirm button success")
                                    showAlert = false
                                },
                            )
                            showAlert = true
                        } else {
                            // The login flag is saved before the login event is raised and before
                            // any navigation callback runs.
                            SettingManager.setLoginStatus(MyApplication.appContext, true)
                            appViewModel.onTriggerAppEvent(AppEvent.loginEvent(true))
                            DebugHelper.debugLog(
                                TAG,
                                "onClick confirm button success $isFromAutoDrivingAction"
                            )

                            // Both branches end in onHome. From an auto-driving action,
                            // onRouteSelect is handed to sharedViewModel.continueAutoDriving.
                            // Otherwise a delayed hint is queued with the string captured above.
                            if (isFromAutoDrivingAction) {
                                sharedViewModel.continueAutoDriving(onRouteSelect)
                                onHome()
                            } else {
                                appViewModel.onTriggerAppEvent(
                                    AppEvent.delayedHintMessage(
                                        hintLoginAlready,
                                        R.color.colorTopAlertBlue,
                                        3000
                                    )
                                )
                                onHome()
                            }
                        }
                    }
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(5f),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = dimensionResource(R.dimen.padding_medium)
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The two weight-1 spacers around the weight-1 input column place the label and
                // field in the middle third of this column's height.
                Spacer(Modifier.weight(1f))

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    TextStyleHelper.MultipleStylesInText(text = stringResource(id = R.string.input_car_pwd))

                    Spacer(
                        Modifier
                            .size(
                                dimensionResource(R.dimen.component_spacer)
                            )
                    )

                    // take keeps only the first MAX_INPUT_PASSWORD_LENGTH characters. If that
                    // limit were 6, pasting "12345678" would store "123456", and typing more would
                    // leave the stored value unchanged.
                    InputTextField(
                        value = pwdInput,
                        fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
                        hint = stringResource(R.string.login_screen_please_input),
                        onValueChange = { updatedText ->
                            // Update the TextField value
                            pwdInput = updatedText.take(MAX_INPUT_PASSWORD_LENGTH)
                        }
                    )
                }

                Spacer(Modifier.weight(1f))
            }
        }

        // The dialog is composed only while showAlert is true. If the state's confirmText is
        // empty, the button falls back to the confirm_ok string.
        if (showAlert) {
            // Confirming runs the state's onConfirm, hides the dialog and then calls the state's
            // onDismiss. A plain dismissal only hides the dialog and never calls that onDismiss.
            AlertDialogHelper.CustomAlertDialog(
                show = showAlert,
                title = alertDialogState.title,
                content = alertDialogState.content,
                confirmText = alertDialogState.confirmText.ifEmpty { stringResource(R.string.confirm_ok) },
                dismissText = alertDialogState.dismissText,
                onConfirm = {
                    alertDialogState.onConfirm.invoke()
                    showAlert = false
                    alertDialogState.onDismiss()
                },
                onDismiss = { showAlert = false }
            )
        }
    }
}
