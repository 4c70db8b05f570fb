/*
 * Shows the version settings screen: a header with back, engineering-mode and check-update
 * controls, and rows for app version, hardware id and local IP address. Pressing check-update sets
 * a trigger state that a LaunchedEffect watches. The effect suspends on checkAppVersion, which
 * fetches Firebase Remote Config, parses the version entries with Gson and resumes with a
 * VersionCheckResult. The effect then fills dialogContent and sets showDialog, which the shared
 * alert dialog at the end reads. The engineering-mode button fills adminDialogContent for a
 * password prompt whose confirm either calls onEngineeringMode or reports a wrong password through
 * that same alert.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.DownloadInfo
import com.tortafen.golfcar.data.FleetMsAppVersion
import com.tortafen.golfcar.data.MAX_INPUT_PASSWORD_LENGTH
import com.tortafen.golfcar.presentation.component.AlertDialogHelper
import com.tortafen.golfcar.presentation.component.BorderIconButton
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@Composable
fun VersionInfoScreen(
    navHostController: NavHostController,
    onBack: () -> Unit,
    onUpdate: () -> Unit,
    onEngineeringMode: () -> Unit,
    sharedViewModel: SharedViewModel
) {
    // One alert dialog serves three outcomes (update available, no update or check error, wrong
    // admin password); callers swap dialogContent first and then set showDialog, so the dialog
    // always renders the latest content.
    val showDialog = remember { mutableStateOf(false) }
    val dialogContent = remember { mutableStateOf(AlertDialogHelper.AlertDialogState()) }
    // Set only while checkAppVersion is suspended; the check-update button reads it to ignore
    // presses during a running check.
    val isCheckingVersion = remember { mutableStateOf(false) }

    // Admin dialog state
    val showAdminDialog = remember { mutableStateOf(false) }
    // Holds the password prompt's configuration; the prompt itself is drawn only while
    // showAdminDialog is true.
    val adminDialogContent = remember { mutableStateOf(AlertDialogHelper.AlertDialogState()) }
    val adminPasswordState =
        remember { mutableStateOf(SettingManager.getAdminPassword(MyApplication.appContext)) }

    // Version check result state
    val versionCheckResult = remember { mutableStateOf<VersionCheckResult?>(null) }

    ComposeUtility.ForceNavigateToDrivingPage(navController = navHostController)

    // Acts as the key of the LaunchedEffect below: going false to true starts a check, and the
    // reset to false at the end restarts the effect, which then returns at once.
    val checkVersionTrigger = remember { mutableStateOf(false) }

    // Run the version check when triggered and show its result
    LaunchedEffect(checkVersionTrigger.value) {
        // Needed because the effect also runs on first composition and after every reset to false,
        // and neither should start a check.
        if (!checkVersionTrigger.value) return@LaunchedEffect
        isCheckingVersion.value = true
        // Suspends until the Remote Config fetch completes; if the screen leaves composition
        // first, the effect is cancelled and so is the pending check.
        val result = checkAppVersion()
        versionCheckResult.value = result
        isCheckingVersion.value = false

        // The update branch shows fixed string resources; result.message is shown only in the
        // other branch, where it carries an error text or is null on a plain "up to date" result.
        if (result.hasNewVersion) {
            dialogContent.value = AlertDialogHelper.AlertDialogState(
                content = Utility.getString(R.string.version_screen_update_available),
                confirmText = Utility.getString(R.string.version_screen_update_immediately),
                dismissText = Utility.getString(R.string.version_screen_update_later),
                onConfirm = {
                    DebugHelper.debugLog(TAG, "onClick confirm button success")
                    showDialog.value = false

                    val file = (result.downloadUrl?.split("/")?.last() ?: "")
                            .replace("%28", "(")
                            .replace("%29", ")")
                    sharedViewModel.onTriggerShareViewModelEvent(
                        ShareViewModelEvent.updateDownloadStatus(
                            DownloadInfo(
                                downloadUrl = result.downloadUrl?:"",
                                downloadFileName = file
                            )
                        )
                    )

                    onUpdate()
                },
                onDismiss = {
                    showDialog.value = false
                }
            )
        } else {
            // No confirmText is set here, and the dialog falls back to the OK string when
            // confirmText is empty. A failed check shows its error message instead.
            dialogContent.value = AlertDialogHelper.AlertDialogState(
                content = result.message ?: Utility.getString(R.string.version_screen_latest_ver),
                onConfirm = {
                    DebugHelper.debugLog(TAG, "onClick confirm button success")
                    showDialog.value = false
                }
            )
        }
        // Runs after dialogContent is replaced, so the dialog never appears with the previous
        // content; resetting the trigger lets the next button press count as a change of the
        // effect key.
        showDialog.value = true
        checkVersionTrigger.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = dimensionResource(id = R.dimen.padding_medium),
                vertical = dimensionResource(id = R.dimen.padding_small_m)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Weights 1 here and 5 on the lower Box split the column height so the header takes one
        // sixth and the info area five sixths.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fillMaxHeight with a 1:1 aspect ratio makes the back arrow a square as tall as
                // the header row.
                Image(
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(1f)
                        .clickable {
                            onBack()
                        },
                    painter = painterResource(id = R.drawable.ic_arrow_left),
                    contentDescription = null
                )

                Spacer(
                    modifier = Modifier
                        .size(
                            dimensionResource(R.dimen.component_spacer)
                        )
                )

                Text(
                    modifier = Modifier
                        .fillMaxHeight()
                        .wrapContentHeight(align = Alignment.CenterVertically),
                    text = stringResource(id = R.string.setting_screen_check_version),
                    style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText)
                )

                // Takes all free width, pushing both buttons to the end of the row.
                Spacer(
                    modifier = Modifier.weight(1f)
                )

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
                    text = stringResource(R.string.engineering_mode_setting),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    cornerRadius = dimensionResource(id = R.dimen.btn_radius_size),
                    borderColor = colorResource(R.color.colorGray5),
                    contentColor = colorResource(R.color.colorWhiteText),
                    onClick = {
                        // Ask for the admin password before entering engineering mode
                        adminDialogContent.value = AlertDialogHelper.AlertDialogState(
                            title = Utility.getString(R.string.version_screen_please_enter_admin_password),
                            content = "",
                            confirmText = Utility.getString(R.string.confirm_ok),
                            dismissText = Utility.getString(R.string.confirm_cancel),
                            onEditedTextConfirm = { pwd ->
                                if (pwd == SettingManager.getAdminPassword(MyApplication.appContext)) {
                                    // Password correct, navigate to engineering mode
                                    onEngineeringMode()
                                } else {
                                    // Password incorrect, show error
                                    dialogContent.value = AlertDialogHelper.AlertDialogState(
                                        content = Utility.getString(R.string.version_screen_admin_password_err),
                                        onConfirm = {
                                            DebugHelper.debugLog(
                                                TAG,
                                                "onClick confirm button success"
                                            )
                                            showDialog.value = false
                                        }
                                    )
                                    // The password prompt is hidden right after this, so only the
                                    // error alert stays on screen.
                                    showDialog.value = true
                                }
                                showAdminDialog.value = false
                            },
                            limitLetters = MAX_INPUT_PASSWORD_LENGTH,
                            isLetterOrDigit = true
                        )
                        showAdminDialog.value = true
                    }
                )

                Spacer(
                    modifier = Modifier
                        .size(
                            dimensionResource(R.dimen.component_spacer)
                        )
                )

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
                    text = stringResource(R.string.version_screen_check_update),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    cornerRadius = dimensionResource(id = R.dimen.btn_radius_size),
                    borderColor = colorResource(R.color.colorGray5),
                    contentColor = colorResource(R.color.colorWhiteText),
                    onClick = {
                        // Trigger the version check unless one is already running
                        if (!isCheckingVersion.value) {
                            // Only the false to true change matters; a press while a check runs is
                            // dropped, since the trigger is still true and would not restart the
                            // effect anyway.
                            checkVersionTrigger.value = true
                        }
                    }
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(5f)
                .padding(
                    dimensionResource(id = R.dimen.padding_large)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The first row passes hideDivider = true so no divider appears above the list;
                // every later row draws one.
                InfoItem(
                    stringResource(id = R.string.version_screen_app_version),
                    "1.0.4",
                    hideDivider = true
                )

                // A null hardware id is shown as an empty value rather than failing the row.
                InfoItem(
                    stringResource(id = R.string.version_screen_hardware_id),
                    Utility.getHardwareId(LocalContext.current) ?: "",
                    hideDivider = false
                )

                InfoItem(
                    "Ip Address",
                    Utility.getLocalIpAddress(),
                    hideDivider = false
                )
            }
        }
    }

    // The confirm wrapper runs the stored onConfirm, hides the dialog, then runs the stored
    // onDismiss, so cleanup placed in onDismiss runs on both buttons.
    if (showDialog.value) {
        val content = dialogContent.value
        AlertDialogHelper.CustomAlertDialog(
            show = showDialog.value,
            title = content.title,
            content = content.content,
            confirmText = content.confirmText.ifEmpty { stringResource(R.string.confirm_ok) },
            dismissText = content.dismissText,
            onConfirm = {
                dialogContent.value.onConfirm()
                showDialog.value = false
                dialogContent.value.onDismiss()
            },
            onDismiss = {
                showDialog.value = false
                dialogContent.value.onDismiss()
            }
        )
    }

    // On confirm the typed text goes to onEditedTextConfirm, which compares it and hides this
    // prompt itself; the stored onDismiss then runs. Cancel only hides the prompt.
    if (showAdminDialog.value) {
        val content = adminDialogContent.value
        AlertDialogHelper.CustomEditAlertDialog(
            show = showAdminDialog.value,
            title = content.title,
            confirmText = content.confirmText,
            dismissText = content.dismissText,
            isDigit = content.isDigit,
            isLetterOrDigit = content.isLetterOrDigit,
            limitLetters = content.limitLetters,
            onConfirm = {
                adminDialogContent.value.onEditedTextConfirm(it)
                adminDialogContent.value.onDismiss()
            },
            onDismiss = {
                DebugHelper.debugLog(TAG, "dismiss dialog")
                showAdminDialog.value = false
            }
        )
    }
}

/**
 * One row of label and value, with a divider above it unless [hideDivider] is set.
 */
@Composable
private fun InfoItem(title: String, value: String, hideDivider: Boolean) {
    // With the divider shown, each row gets padding_medium of space above and below a 1 dp gray
    // line.
    if (!hideDivider) {
        Spacer(modifier = Modifier.size(dimensionResource(R.dimen.padding_medium)))
        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorGray))
        Spacer(modifier = Modifier.size(dimensionResource(R.dimen.padding_medium)))
    }
    Row {
        Text(
            text = title,
            style = TextStyleHelper.styleContentLeft(R.color.colorWhiteText)
        )

        // Pushes the value to the right edge so titles and values line up in two columns.
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = value,
            style = TextStyleHelper.styleContentLeft(R.color.colorWhiteText)
        )
    }
}

/**
 * Function to perform version check using Firebase Remote Config
 */
private suspend fun checkAppVersion(): VersionCheckResult = suspendCancellableCoroutine { continuation ->
    try {
        // Get Firebase Remote Config instance
        val remoteConfig = Firebase.remoteConfig

        // Configure Remote Config settings
        val configSettings = remoteConfigSettings {
            // Remote Config serves cached values for up to 60 seconds, so a second check within
            // that interval may not reach the server.
            minimumFetchIntervalInSeconds = 60
        }
        // The settings task is started but not awaited; the fetch below is issued right after it.
        remoteConfig.setConfigSettingsAsync(configSettings)

        // Fetch and activate remote config
        val fetchTask = remoteConfig.fetchAndActivate()

        // The continuation is resumed only from this listener or from the outer catch, each path
        // resuming once with a VersionCheckResult, so the caller always gets a result, never an
        // exception.
        fetchTask.addOnCompleteListener { task ->
            // Only resume if the coroutine is still active
            if (!continuation.isActive) return@addOnCompleteListener

            // Each failure ends as a result holding only a message, which the screen shows in its
            // plain dialog.
            if (task.isSuccessful) {
                try {
                    // Reads the JSON kept under the "golfAppVersion" key in the activated config.
                    val jsonRaw = remoteConfig.getString("golfAppVersion")
                    // The value is parsed as a list of maps, each map keyed by a name with a
                    // FleetMsAppVersion as value; the anonymous TypeToken subclass keeps these
                    // generic types for Gson.
                    val type = object : TypeToken<List<Map<String, FleetMsAppVersion>>>() {}.type
                    // Declared nullable because Gson can return null, for example on empty input;
                    // the safe call below then leaves the default result.
                    val pkgVerList: List<Map<String, FleetMsAppVersion>>? =
                        Gson().fromJson(jsonRaw, type)

                    // Starts as the default result and is replaced only when a newer entry is
                    // found, so no matching entry yields the "no new version" outcome.
                    var versionCheckResult = VersionCheckResult()

                    // Every map in the list is visited and a later match replaces an earlier one,
                    // so with entries of versions 5 and 6 the result holds 6.
                    pkgVerList?.forEach { fleetMsAppVersions ->
                        val fleetMsAppVersion = fleetMsAppVersions["VERSION_GOLFCAR_STANDARD"]
                        // Only the entry under "VERSION_GOLFCAR_STANDARD" in each map is examined;
                        // other keys are ignored.
                        if (fleetMsAppVersion != null) {
                            // The remote version must be greater than 4: a remote version of 5
                            // marks an update, while 4 or lower leaves the result unchanged.
                            if (4 < fleetMsAppVersion.version) {
                                val newVersionCode = fleetMsAppVersion.version
                                val newVersionForceUpdate = fleetMsAppVersion.isForceUpdate
                                val downloadUrl = fleetMsAppVersion.url
                                // Builds a text from the new version code, the force-update flag
                                // and the download URL; it is stored in the result's message.
                                val versionContent = "新版本更新通知 ($newVersionCode)\n" +
                                        "目前版本 1.0.4.4\n" +
                                        "更新資訊 $newVersionCode\n" +
                                        "強制下載 : ${if (newVersionForceUpdate) "是" else "否"}\n" +
                                        "請前往下載: $downloadUrl"
                                // The download URL saved here is what the screen's confirm handler
                                // turns into the DownloadInfo for the update event.
                                versionCheckResult = VersionCheckResult(
                                    hasNewVersion = true,
                                    newVersionCode = newVersionCode,
                                    isForceUpdate = newVersionForceUpdate,
                                    message = versionContent,
                                    downloadUrl = downloadUrl
                                )
                            }
                            // Logged for every matching entry, whether or not it counted as newer.
                            DebugHelper.debugLog(
                                TAG,
                                "fleetMsAppVersion ${fleetMsAppVersion.pkgName}, ${fleetMsAppVersion.version}"
                            )
                        }
                    }

                    // Reached when parsing succeeded, including when nothing newer was found.
                    continuation.resume(versionCheckResult)
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON in the config value ends here with a format-error message
                    // instead of crashing the listener.
                    DebugHelper.debugLog(TAG, "JSON parsing error: ${e.message}")
                    continuation.resume(
                        VersionCheckResult(
                            message = "版本數據格式錯誤"
                        )
                    )
                } catch (e: Exception) {
                    // Any other error while reading or mapping the data, such as a field of an
                    // unexpected shape, ends here with a generic processing-error message.
                    DebugHelper.debugLog(TAG, "Error processing version data: ${e.message}")
                    continuation.resume(
                        VersionCheckResult(
                            message = "版本檢查處理錯誤"
                        )
                    )
                }
            } else {
                // A failed fetch reports the task's exception message, or a fixed text when there
                // is none.
                val errorMessage = task.exception?.message ?: "未知錯誤"
                DebugHelper.debugLog(TAG, "Version check failed: $errorMessage")
                continuation.resume(
                    VersionCheckResult(
                        message = "版本檢查失敗: $errorMessage"
                    )
                )
            }
        }

        // Handle cancellation (when screen is left)
        continuation.invokeOnCancellation {
            // Runs when the caller is cancelled, typically when the screen leaves composition; the
            // listener's isActive check then keeps a later completion from resuming.
            if (!fetchTask.isComplete) {
                // The task will complete but we won't process the result
                try {
                    fetchTask.result
                } catch (e: Exception) {
                    DebugHelper.debugLog(TAG, "Error cancelling fetch task: ${e.message}")
                }
            }
        }

    } catch (e: Exception) {
        // Errors thrown while setting up Remote Config or registering the listener resume the
        // caller with an initialization-error message.
        DebugHelper.debugLog(TAG, "Error initializing version check: ${e.message}")
        continuation.resume(
            VersionCheckResult(
                message = "初始化版本檢查時發生錯誤"
            )
        )
    }
}

/**
 * Log tag shared by the screen's callbacks and the version check.
 */
private const val TAG = "VersionInfoScreen"
