/*
 * Renders a Compose screen for changing the car password that SettingManager stores, with a header
 * row (back arrow, title, confirm button) above three password fields. The old, new and repeated
 * password texts live in remembered state, and each field's change handler trims input to
 * MAX_INPUT_PASSWORD_LENGTH. The new and repeated fields also accept only ASCII letters and
 * digits. Pressing confirm runs the checks in a fixed order and writes one result into
 * dialogState, then raises showDialog so the single CustomAlertDialog at the bottom shows it. On
 * success the password is saved, and confirming the dialog calls onHome.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.tortafen.golfcar.presentation.component.BorderIconButton
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.InputTextField
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

/**
 * Log tag passed to DebugHelper when the confirm button is clicked.
 */
private const val TAG = "ModifyPasswordScreen"

@Composable
fun ModifyPasswordScreen(navHostController: NavHostController, onHome: () -> (Unit), onBack: () -> (Unit), sharedViewModel: SharedViewModel) {
    // All three texts start empty and survive recomposition, so the confirm handler's empty-field
    // check fails until the user types into every field.
    val oldPasswordState = remember { mutableStateOf("") }
    val newPasswordState = remember { mutableStateOf("") }
    val againPasswordState = remember { mutableStateOf("") }
    // Visibility is kept apart from content: confirm replaces dialogState with a new
    // AlertDialogState each time, while showDialog alone decides whether the dialog is composed.
    val showDialog = remember { mutableStateOf(false) }
    val dialogState = remember {
        mutableStateOf(
            AlertDialogHelper.AlertDialogState()
        )
    }
    // Anchored pattern for one or more ASCII letters or digits. Because it needs at least one
    // character, the change handlers also accept an empty string so a field can be cleared. For
    // example, "ab1" matches but "ab-1" does not.
    val licenseRe = remember { Regex("^[a-zA-Z0-9]+$") }
    // Called on every composition, before any layout is emitted.
    ComposeUtility.ForceNavigateToDrivingPage(navHostController)
    // The two child boxes share the height by weight, 1 to 5, between the header row and the input
    // area.
    Column(
        Modifier.fillMaxSize().padding(
            horizontal = dimensionResource(id = R.dimen.padding_medium),
            vertical = dimensionResource(id = R.dimen.padding_small_m)
        ),
        verticalArrangement = Arrangement.Top,
    ) {

        Box(Modifier.fillMaxWidth().weight(1f)) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                // Keyed on onBack, so a new lambda is built only when the caller passes a
                // different back callback.
                val onClickBack = remember(onBack) {{ onBack.invoke() }}
                Image(
                    painter = painterResource(id = R.drawable.ic_arrow_left),
                    contentDescription = null,
                    Modifier.fillMaxHeight().aspectRatio(1f)
                        .clickable(onClick = onClickBack)
                )
                Spacer(Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                Text(
                    text = stringResource(id = R.string.modify_screen_title), modifier = Modifier.fillMaxHeight()
                        .wrapContentHeight(Alignment.CenterVertically),
                    style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText)
                )
                Spacer(Modifier.weight(1f))


                // Keyed only on onHome, yet the lambda reads each MutableState's value when it
                // runs rather than when it is built. A click therefore always sees the text
                // currently in the fields.
                val onClickConfirm = remember(onHome) {
                    {
                        DebugHelper.debugLog(TAG, "onClick confirm button")
                        // The first matching branch wins, so only one error is reported per click.
                        // For example, a wrong old password with new "abc" and repeat "abd" shows
                        // only the old-password error. With the correct old password, the same
                        // pair shows the mismatch error.
                        when {
                            oldPasswordState.value.isEmpty() || newPasswordState.value.isEmpty() || againPasswordState.value.isEmpty() -> {
                                dialogState.value = AlertDialogHelper.AlertDialogState(
                                    content = Utility.getString(R.string.setting_err_field_empty),
                                    onDismiss = {
                                        showDialog.value = false
                                    }
                                )
                            }

                            // Exact string comparison against the password read from
                            // SettingManager with the application context. Case and length must
                            // match.
                            SettingManager.getCarPassword(MyApplication.appContext) != oldPasswordState.value -> {
                                dialogState.value = AlertDialogHelper.AlertDialogState(
                                    content = Utility.getString(R.string.modify_screen_err_old_pw),
                                    onDismiss = {
                                        showDialog.value = false
                                    })
                            }

                            // Rejects a new password whose length is above
                            // MAX_INPUT_PASSWORD_LENGTH.
                            newPasswordState.value.length > MAX_INPUT_PASSWORD_LENGTH -> {
                                dialogState.value = AlertDialogHelper.AlertDialogState(
                                    content = Utility.getString(R.string.modify_screen_err_exceed_limit),
                                    onDismiss = {
                                        showDialog.value = false
                                    }
                                )
                            }

                            // Compares the already filtered new and repeated texts. Both go
                            // through the same trim-and-regex handler, so they are checked under
                            // identical rules.
                            newPasswordState.value != againPasswordState.value -> {
                                dialogState.value = AlertDialogHelper.AlertDialogState(
                                    content = Utility.getString(R.string.modify_screen_err_pw_not_match),
                                    onDismiss = {
                                        showDialog.value = false
                                    }
                                )
                            }

                            else -> {
                                // The password is saved before the dialog is prepared, so it stays
                                // changed whichever way the dialog is then closed. This dialog's
                                // onDismiss navigates home instead of only hiding.
                                SettingManager.setCarPassword(
                                    MyApplication.appContext, newPasswordState.value
                                )
                                dialogState.value = AlertDialogHelper.AlertDialogState(
                                    content = Utility.getString(R.string.modify_screen_success),
                                    onDismiss = {
                                        onHome.invoke()
                                    }
                                )
                            }
                        }
                        // Every branch above ends here, so each click shows exactly one dialog,
                        // either an error or the success message.
                        showDialog.value = true
                    }
                }
                BorderIconButton(
                    modifier = Modifier.wrapContentHeight(Alignment.CenterVertically).padding(
                        top = dimensionResource(id = R.dimen.padding_small_m),
                        end = dimensionResource(id = R.dimen.padding_medium)
                    ),
                    Modifier.padding(
                        horizontal = dimensionResource(id = R.dimen.padding_medium),
                        vertical = dimensionResource(id = R.dimen.padding_small_m)
                    ),
                    Modifier,
                    cornerRadius = dimensionResource(id = R.dimen.btn_radius_size),
                    borderColor = colorResource(id = R.color.colorGray5),
                    contentColor = colorResource(id = R.color.colorWhiteText),
                    text = stringResource(id = R.string.confirm_ok),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    onClick = onClickConfirm
                )
            }
        }

        // Takes five of the six weight shares, holding the three input columns and, while visible,
        // the alert dialog.
        Box(
            Modifier.fillMaxWidth().weight(5f),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = dimensionResource(id = R.dimen.padding_medium)
                )
            ) {
                Spacer(Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                // old password input field
                Column(Modifier.fillMaxWidth()
                    .weight(1f)){
                    TextStyleHelper.MultipleStylesInText(text = stringResource(id = R.string.modify_screen_old_pwd))
                    Spacer(Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                    // The old-password field is trimmed to the maximum length but not checked
                    // against the regex, so it can hold any character. This lets a stored password
                    // with other characters still be typed.
                    val onValueChange = remember{{input:String-> oldPasswordState.value = input.take(MAX_INPUT_PASSWORD_LENGTH) }}
                    InputTextField(
                        value = oldPasswordState.value,
                        onValueChange = onValueChange,
                        fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
                        hint = stringResource(R.string.input_max_limits_hint),
                    )
                }
                // new password input field
                Spacer(Modifier.weight(0.2f))
                Column(Modifier.fillMaxWidth()
                    .weight(1f)) {
                    TextStyleHelper.MultipleStylesInText(text = stringResource(id = R.string.modify_screen_new_pwd))
                    Spacer(Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                    // The text is trimmed first and then checked. A paste longer than the limit
                    // keeps its first MAX_INPUT_PASSWORD_LENGTH characters, which must all be
                    // letters or digits. If the check fails the update is dropped and the field
                    // keeps its previous text: typing "-" after "ab" leaves "ab".
                    val onValueChange = remember{{input:String->
                        val limitInput = input.take(MAX_INPUT_PASSWORD_LENGTH)
                        if(limitInput.isEmpty() || limitInput.matches(licenseRe)){
                            newPasswordState.value = limitInput
                        }
                    } }
                    InputTextField(
                        value = newPasswordState.value,
                        onValueChange = onValueChange,
                        fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
                        hint = stringResource(R.string.input_max_limits_hint),
                    )
                }
                // new password again input field
                Spacer(Modifier.weight(0.2f))
                Column(Modifier.fillMaxWidth()
                    .weight(1f)) {
                    TextStyleHelper.MultipleStylesInText(text = stringResource(id = R.string.modify_screen_new_pwd_again))
                    Spacer(Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                    // Same trim-then-filter rule as the new-password field, so both texts are
                    // built identically before the match check compares them.
                    val onValueChange = remember{{input:String->
                        val limitInput = input.take(MAX_INPUT_PASSWORD_LENGTH)
                        if(limitInput.isEmpty() || limitInput.matches(licenseRe)){
                            againPasswordState.value = limitInput
                        }
                    }}
                    InputTextField(
                        value = againPasswordState.value,
                        onValueChange = onValueChange,
                        fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
                        hint = stringResource(R.string.input_confirm_new_pwd_hint),
                    )
                }
            }

            // The dialog is composed only while showDialog is true and leaves the composition as
            // soon as any handler sets it false.
            if (showDialog.value) {
                AlertDialogHelper.CustomAlertDialog(
                    show = showDialog.value,
                    title = dialogState.value.title,
                    content = dialogState.value.content,
                    confirmText = dialogState.value.confirmText.ifEmpty { stringResource(R.string.confirm_ok) },
                    dismissText = dialogState.value.dismissText,
                    onConfirm = remember{{
                        // Order matters: the state's onConfirm runs, the dialog is hidden, then
                        // the state's onDismiss runs. For the success state that last call is
                        // onHome, so confirming leaves the screen; for the error states it only
                        // clears showDialog again. The lambda is remembered without keys but reads
                        // dialogState.value at call time, so it always uses the newest state's
                        // callbacks.
                        dialogState.value.onConfirm.invoke()
                        showDialog.value = false
                        dialogState.value.onDismiss.invoke()

                    } },
                    onDismiss = remember {{
                        // Hides the dialog without calling the state's onDismiss, so closing the
                        // success dialog this way stays on the screen.
                        showDialog.value = false
                    } }
                )
            }
        }
    }
}
