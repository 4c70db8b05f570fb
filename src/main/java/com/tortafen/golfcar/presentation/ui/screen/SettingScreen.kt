/*
 * Renders the settings page as a stack of a title bar, a status bar, a grid of setting buttons, a
 * bottom navigation bar and an optional confirmation dialog. SettingScreen owns the dialog state
 * and the factory reset flow, and passes navigation callbacks down to ItemPanel, which lays out
 * the buttons. Status values are read from SharedViewModel and the login state from AppViewModel
 * on each composition. The language and voice hint controls keep their own remembered state,
 * seeded from SettingManager, and write every change back to it at once.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.presentation.component.AlertDialogHelper
import com.tortafen.golfcar.presentation.component.BottomNavigationBar
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.BorderIconButton
import com.tortafen.golfcar.presentation.component.SETTING_SCREEN
import com.tortafen.golfcar.presentation.component.StatusBar
import com.tortafen.golfcar.presentation.component.TitleBar
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import org.koin.compose.koinInject

/**
 * Log tag for every DebugHelper.debugLog call in this file.
 */
private const val TAG = "SettingScreen"

/**
 * Splits the full height by weights 1, 1, 5 and 1, so the setting panel gets 5 of 8 parts and each
 * bar gets 1 of 8. The factory reset callback and the dialog state are built here, so ItemPanel
 * only raises events and never touches the dialog.
 */
@Composable
fun SettingScreen(
    navHostController: NavHostController,
    model: AppViewModel = koinInject(),
    onInitSetting: () -> Unit,
    onHome: () -> Unit,
    onDriving: () -> Unit,
    onHelp: () -> Unit,
    onDeviceStatus: () -> Unit,
    onCheckVersion: () -> Unit,
    onResetPassword: () -> Unit,
    onLogin: () -> Unit,
    sharedViewModel: SharedViewModel,
) {
    ComposeUtility.ForceNavigateToDrivingPage(navHostController)
    // An enabled handler consumes the system back gesture and only logs it, so the user can leave
    // only through the bottom bar or the panel callbacks.
    BackHandler(true) {
        DebugHelper.debugLog(TAG, "BackHandler is called, but NotAllowBack.")
    }

    // showDialog decides whether the dialog is composed, and dialogState carries its texts and
    // callbacks; both are remembered, so they survive recomposition but are reset when the screen
    // leaves composition.
    var showDialog by remember { mutableStateOf(false) }
    var dialogState by remember { mutableStateOf(AlertDialogHelper.AlertDialogState()) }

    // Keyed on onInitSetting so the lambda is rebuilt when the caller passes a new callback;
    // without the key, a stale onInitSetting captured on first composition would run after the
    // reset.
    val onFactoryReset = remember(onInitSetting) {
        {
            showDialog = true
            // confirmText is not set here, so if the state's default is empty, the dialog below
            // falls back to the OK string. On confirm, settings are reset and the dialog hidden
            // before onInitSetting navigates away.
            dialogState = AlertDialogHelper.AlertDialogState(
                content = Utility.getString(R.string.setting_screen_factory_reset_confirm),
                dismissText = Utility.getString(R.string.confirm_cancel),
                onConfirm = {
                    SettingManager.factoryReset()
                    showDialog = false
                    onInitSetting()
                }
            )
        }
    }


    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Box(modifier = Modifier
            .weight(1f)) {
            TitleBar(Modifier.fillMaxSize().padding(horizontal = dimensionResource(R.dimen.padding_medium), vertical = 0.dp))
        }
        // toInt drops any fraction of the speed (12.7 becomes 12), and a null speed stays null
        // through the safe call.
        StatusBar(
            Modifier.weight(1f),
            mqttConnected = sharedViewModel.mqttConnect.value,
            isPreparing = sharedViewModel.isWaitingAutoDrivingPreparing.value,
            driveMode = sharedViewModel.vehicleState.value.driveMode,
            speed = sharedViewModel.vehicleState.value.speed?.toInt(),
            eStopState = sharedViewModel.vehicleState.value.estopButton
        )
        Box(modifier = Modifier
            .weight(5f)
            .background(colorResource(id = R.color.colorGray3))) {

            // The voice hint and language rows only log when tapped; the real changes happen in
            // the controls drawn as their right-hand content.
            ItemPanel(
                onHome = onHome,
                onHelp = onHelp,
                onDeviceStatus = onDeviceStatus,
                onVoiceHint = { DebugHelper.debugLog(TAG, "onVoiceHint !!") },
                onLanguage = { DebugHelper.debugLog(TAG, "onLanguage !!") },
                onCheckVersion = onCheckVersion,
                onFactoryReset = onFactoryReset,
                onResetPassword = onResetPassword,
                onLogin = onLogin,
                sharedViewModel = sharedViewModel,
                appViewModel = model
            )
        }
        // SETTING_SCREEN marks the current tab. The third callback is a no-op because this screen is
        // already showing.
        BottomNavigationBar(
            modifier = Modifier.weight(1f),
            SETTING_SCREEN,
            { onHome() }, { onDriving() }, {})

        // The confirm wrapper runs dialogState.onConfirm, hides the dialog, then runs
        // dialogState.onDismiss. The dismiss path only hides the dialog, so dialogState.onDismiss
        // runs only after a confirm. For factory reset, onConfirm already clears showDialog, so
        // the second clear does nothing.
        if (showDialog) {
            AlertDialogHelper.CustomAlertDialog(
                show = showDialog,
                title = dialogState.title,
                content = dialogState.content,
                confirmText = dialogState.confirmText.ifEmpty { stringResource(R.string.confirm_ok) },
                dismissText = dialogState.dismissText,
                onConfirm = {
                    dialogState.onConfirm()
                    showDialog = false
                    dialogState.onDismiss()
                },
                onDismiss = { showDialog = false }
            )
        }

    }
}

/**
 * Two equal-weight columns, separated by a spacer, each hold four buttons of weight 1. The buttons
 * share what is left of the column height after the three spacers, so adding or removing a row
 * resizes the others.
 */
@Composable
private fun ItemPanel(
    onHome: () -> Unit,
    onHelp: () -> Unit,
    onDeviceStatus: () -> Unit,
    onVoiceHint: () -> Unit,
    onLanguage: () -> Unit,
    onCheckVersion: () -> Unit,
    onFactoryReset: () -> Unit,
    onResetPassword: () -> Unit,
    onLogin: () -> Unit,
    sharedViewModel: SharedViewModel,
    appViewModel: AppViewModel,
) {
    Row(modifier = Modifier
        .fillMaxSize()
        .padding(
            horizontal = dimensionResource(id = R.dimen.padding_medium),
            vertical = dimensionResource(id = R.dimen.padding_small_s)
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.fillMaxHeight().weight(1f), verticalArrangement = Arrangement.Top) {
            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = stringResource(R.string.setting_screen_help),
                onClick = { onHelp() },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { getNextArrowImage() }
            )
            Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))
            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = stringResource(R.string.setting_screen_device_status),
                onClick = { onDeviceStatus() },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { getNextArrowImage() }
            )
            Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))
            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = stringResource(R.string.setting_screen_voice_hint),
                onClick = { onVoiceHint() },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { selectVoiceHintMode(appViewModel) }
            )
            Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))
            // The language row's right side is a two-button toggle that takes its own equal share
            // of the row width.
            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = stringResource(R.string.setting_screen_language),
                onClick = { onLanguage() },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { selectLanguageMode(Modifier.fillMaxWidth().weight(1f)) }
            )
        }

        Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))

        Column(modifier = Modifier.fillMaxHeight().weight(1f), verticalArrangement = Arrangement.Top) {
            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = stringResource(R.string.setting_screen_check_version),
                onClick = { onCheckVersion() },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { getNextArrowImage() }
            )
            Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))
            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = stringResource(R.string.setting_screen_factory_reset),
                onClick = { onFactoryReset() },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { getNextArrowImage() }
            )
            Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))
            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = stringResource(R.string.setting_screen_reset_password),
                onClick = { onResetPassword() },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { getNextArrowImage() }
            )

            Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))
            // Resolved during composition because stringResource cannot be called inside the
            // onClick lambda.
            val mgr_message = stringResource(R.string.hint_logout_already)
            // The label is chosen from the login flag read at composition, so it changes only when
            // a recomposition reads a new value.
            val loginText = if (appViewModel.state.value.isLogin) stringResource(R.string.setting_screen_logout)
            else stringResource(R.string.setting_screen_login)

            BorderIconButton(
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = loginText,
                onClick = {
                    if (appViewModel.state.value.isLogin) {
                        // Logout sends the login event with false, queues a hint message in blue,
                        // then returns home; the message text was resolved above.
                        appViewModel.onTriggerAppEvent(AppEvent.loginEvent(false))
                        appViewModel.onTriggerAppEvent(AppEvent.delayedHintMessage(mgr_message, R.color.colorTopAlertBlue, 3000))
                        onHome()
                    } else {
                        // When not logged in, the tap only hands off to the caller's login
                        // navigation.
                        onLogin()
                    }
                },
                contentColor = colorResource(R.color.colorWhite),
                rightContent = { getNextArrowImage() }
            )
        }
    }
}

/**
 * Filling the row height with an aspect ratio of 1 keeps the arrow square, as wide as the button
 * is tall. A null contentDescription marks it as decorative for accessibility services.
 */
@Composable
private fun getNextArrowImage() {
    Image(
        painter = painterResource(id = R.drawable.ic_arrow_right_48_x_48_px),
        contentDescription = null,
        modifier = Modifier.fillMaxHeight().aspectRatio(1.0f))
}

/**
 * The local flag means Chinese when true and English when false. The selected button is drawn
 * black with white text and the other gray with black text.
 */
@Composable
private fun selectLanguageMode(modifier: Modifier) {
    val context = MyApplication.appContext
    // Read from SettingManager only on first composition; a change made elsewhere shows here only
    // after this composable leaves and re-enters composition.
    var state by remember { mutableStateOf(SettingManager.getLanguageChinese(context)) }

    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // Filling the cell and then wrapping the size in both axes centers the label inside each
        // button.
        val textModifier = Modifier
            .fillMaxSize()
            .wrapContentHeight(Alignment.CenterVertically)
            .wrapContentWidth(Alignment.CenterHorizontally)

        BorderIconButton(
            modifier = Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = dimensionResource(R.dimen.padding_small_m)).weight(1f),
            textModifier = textModifier,
            text = "中文",
            contentColor = if (state) colorResource(R.color.colorWhite) else colorResource(R.color.colorBlack),
            containerColor = if (state) colorResource(R.color.colorBlack) else colorResource(R.color.colorGray2),
            onClick = {
                if (!state) {
                    // The setting is stored only when the choice actually changes; tapping the
                    // already selected button does nothing.
                    SettingManager.setLanguageChinese(context, true)
                    state = true
                }
            }
        )

        Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))

        BorderIconButton(
            modifier = Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = dimensionResource(R.dimen.padding_small_m)).weight(1f),
            textModifier = textModifier,
            text = "Eng",
            contentColor = if (!state) colorResource(R.color.colorWhite) else colorResource(R.color.colorBlack),
            containerColor = if (!state) colorResource(R.color.colorBlack) else colorResource(R.color.colorGray2),
            onClick = {
                if (state) {
                    // The setting is stored before the local flag flips, so the highlight moves
                    // only after the new value has been written.
                    SettingManager.setLanguageChinese(context, false)
                    state = false
                }
            }
        )
    }
}

/**
 * A Switch seeded once from SettingManager. Each change is stored first, then sent to AppViewModel
 * as a voice hint event, and only then reflected in the local state that moves the switch.
 */
@Composable
private fun selectVoiceHintMode(model: AppViewModel) {
    val context = MyApplication.appContext
    // Remembered without a key, so the initial value is read from SettingManager once per entry
    // into composition.
    var state by remember { mutableStateOf(SettingManager.getVoiceHintOnOFF(context)) }
    Switch(
        checked = state,
        onCheckedChange = {
            SettingManager.setVoiceHintOnOFF(context, it)
            model.onTriggerAppEvent(AppEvent.voiceHintEvent(it))
            state = it
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = colorResource(R.color.colorWhiteText),
            checkedTrackColor = colorResource(R.color.colorBlack),
            uncheckedThumbColor = colorResource(R.color.colorBlack)
        )
    )
}
