/*
 * Defines reusable Jetpack Compose dialogs: a Material alert, a custom card dialog, a card dialog
 * with a text field, and an error alert. None of them keeps its own open or closed state. The
 * visibility dialogs draw only while the caller passes show = true, and the error dialog draws
 * whenever it is composed, so the caller has to stop showing it from inside onConfirm or
 * onDismiss. The two card dialogs share the same size rules, based on the screen's dp size, and
 * the same button row. Only the edit dialog holds state: the text being typed, which it passes to
 * onConfirm.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * A stateless holder, so each dialog is called as AlertDialogHelper.Name(...) and no instance is
 * needed.
 */
object AlertDialogHelper {

    /**
     * Collects the settings of one dialog in a single value, so a caller can hold it in one state
     * variable. Its fields match the parameters of the dialogs below, and onEditedTextConfirm has
     * the (String) shape of CustomEditAlertDialog's onConfirm. Because it is a data class holding
     * lambdas, two states with the same text but different lambda instances are not equal.
     */
    data class AlertDialogState(
        val title: String? = null,
        val content: String = "",
        val confirmText: String = "",
        val dismissText: String? = null,
        val isDigit: Boolean = false,
        val isLetterOrDigit: Boolean = false,
        val limitLetters: Int? = null,
        val onConfirm: () -> Unit = {},
        val onEditedTextConfirm: (String) -> Unit = {},
        val onDismiss: () -> Unit = {},
    )

    /**
     * A thin wrapper over Material3 AlertDialog. Pressing back, tapping outside the dialog and
     * pressing the dismiss button all call onDismiss. The confirm button calls onConfirm and does
     * nothing else, so the dialog stays on screen until the caller sets show to false.
     */
    @Composable
    fun CommonAlertDialog(
        show: Boolean,
        title: String? = null,
        content: String = "",
        confirmText: String = "",
        dismissText: String? = null,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        // With show = false nothing is composed, so the dialog leaves the screen on the next
        // recomposition after the caller changes show.
        if (show) {
            // A null title still fills the title slot, with an empty Text rather than no title.
            AlertDialog(
                title = { Text( text = title ?: "" ) },
                text = { Text( text = content ) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            onConfirm()
                        },
                    )
                    {
                        Text(text = confirmText)
                    }
                },
                dismissButton = {
                    dismissText?.let {
                        // The dismiss button exists only when dismissText is non-null, so passing
                        // null gives a dialog with only a confirm button.
                        TextButton(
                            onClick = {
                                onDismiss()
                            },
                        ) {
                            Text(text = dismissText)
                        }
                    }
                },
                shape = RoundedCornerShape(16.dp),
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp,
                onDismissRequest = onDismiss,
            )
        }
    }

    /**
     * A Dialog holding a white Card, sized from the screen, that shows an optional title, up to
     * five lines of content and a row of buttons. Tapping outside, back and the dismiss button all
     * go to onDismiss, and hiding the dialog is left to the caller through show.
     */
    @Composable
    fun CustomAlertDialog(
        show: Boolean,
        title: String? = null,
        content: String = "",
        confirmText: String = "",
        dismissText: String? = null,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        if (show) {
            val configuration = LocalConfiguration.current
            // Half of the screen width in dp, with the division done on integers. For example, a
            // 411dp-wide screen gives 205dp.
            val width = (configuration.screenWidthDp / 2).dp
            // Half of the screen height. On a 1200dp-tall screen this is 600dp, but the
            // heightIn(max = 500.dp) earlier in the chain bounds the later height, so the card
            // gets 500dp.
            val height = (configuration.screenHeightDp / 2).dp

            Dialog(
                onDismissRequest = { onDismiss() }
            ) {

                // Modifier order matters here. The 30dp padding sits outside the 500dp height cap,
                // and defaultMinSize comes after fixed width and height, so it has no effect once
                // those have set the size.
                Card(
                    modifier = Modifier
                        .fillMaxWidth(fraction = 1F)
                        .wrapContentHeight()
                        .padding(30.dp)
                        .heightIn(max = 500.dp)
                        .width(width)
                        .height(height)
                        .defaultMinSize(
                            minWidth = 200.dp,
                            minHeight = 100.dp,
                        ),
                    shape = RoundedCornerShape(12.dp),
                    elevation = CardDefaults.cardElevation(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    Column(modifier = Modifier
                        .wrapContentSize()
                        .padding(12.dp),
                        verticalArrangement = Arrangement.SpaceEvenly,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        // The title and its text are drawn only when title is non-null. Otherwise
                        // the column starts with the content.
                        title?.let {
                            Text(
                                text = it,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                                color = Color.Black,
                                style = TextStyle.Default.copy(
                                    fontSize = 18.sp,
                                )
                            )
                        }

                        // Content longer than five lines is cut off with an ellipsis, so this
                        // dialog is not meant for long text.
                        Text(
                            text = content,
                            modifier = Modifier
                                .wrapContentSize()
                                .fillMaxWidth()
                                .padding(12.dp),
                            maxLines = 5,
                            color = Color.Black,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                        )

                        // Space between the content and the buttons.
                        Spacer(modifier = Modifier.height(12.dp))

                        // When both buttons are present, each has weight 1, so they split the
                        // width left over after the spacer evenly.
                        Row(modifier = Modifier.fillMaxWidth()) {
                            dismissText?.let {
                                Button(
                                    onClick = { onDismiss() },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1F),
                                ) {
                                    Text(dismissText)
                                }
                            }
                            // This spacer is drawn even when dismissText is null. The confirm
                            // button then takes the remaining width alone, after 12dp of space.
                            Spacer(Modifier.width(12.dp))
                            Button(
                                onClick = { onConfirm() },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1F),
                            ) {
                                Text(confirmText)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The same card layout as CustomAlertDialog, with an OutlinedTextField in place of the
     * content. The confirm button hands the typed text to onConfirm(String), subject to the
     * limitLetters check below.
     */
    @Composable
    fun CustomEditAlertDialog(
        show: Boolean,
        title: String? = null,
        initialText: String = "",
        confirmText: String = "",
        dismissText: String? = null,
        isDigit: Boolean = false,
        isLetterOrDigit: Boolean = false,
        limitLetters: Int? = null,
        onConfirm: (String) -> Unit,
        onDismiss: () -> Unit,
    ) {
        if (show) {
            val configuration = LocalConfiguration.current
            val width = (configuration.screenWidthDp / 2).dp
            // Dividing by a Double gives a Double dp value, so this is two thirds of the screen
            // height, not a half. A 900dp screen gives 600dp, which is then capped at 500dp like
            // the other dialog.
            val height = (configuration.screenHeightDp / 1.5).dp

            // Because this remember sits inside the show branch, its state is dropped when show
            // turns false. Reopening the dialog starts again from initialText, and a change to
            // initialText while the dialog is open is ignored.
            var editedMessage by remember { mutableStateOf(initialText) }

            Dialog(
                onDismissRequest = { onDismiss() }
            ) {

                Card(
                    modifier = Modifier
                        .fillMaxWidth(fraction = 1F)
                        .wrapContentHeight()
                        .padding(30.dp)
                        .heightIn(max = 500.dp)
                        .width(width)
                        .height(height)
                        .defaultMinSize(
                            minWidth = 200.dp,
                            minHeight = 100.dp,
                        ),
                    shape = RoundedCornerShape(12.dp),
                    elevation = CardDefaults.cardElevation(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    Column(modifier = Modifier
                        .wrapContentSize()
                        .padding(12.dp),
                        verticalArrangement = Arrangement.SpaceEvenly,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        title?.let {
                            Text(
                                text = it,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                                style = TextStyle.Default.copy(
                                    fontSize = 18.sp,
                                )
                            )

                            // The gap after the title is added only when there is a title.
                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // At least eight lines tall, and it grows with the text until the card's
                        // height bound stops it.
                        OutlinedTextField(
                            value = editedMessage,
                            onValueChange = { editedMessage = it },
                            minLines = 8,
                            keyboardOptions = when {
                                // isDigit wins over isLetterOrDigit. These options only choose the
                                // keyboard and filter nothing, so letters can still be pasted or
                                // typed.
                                isDigit -> KeyboardOptions(keyboardType = KeyboardType.Number, autoCorrect = false)

                                // This gives the same options as the else branch, so
                                // isLetterOrDigit alone does not change the keyboard.
                                isLetterOrDigit -> KeyboardOptions(imeAction = ImeAction.Done)

                                else -> KeyboardOptions(imeAction = ImeAction.Done)
                            },
                            modifier = Modifier
                                .focusable(true)
                                .fillMaxWidth()
                                .padding(16.dp),
                        )

                        // Space between the text field and the buttons.
                        Spacer(modifier = Modifier.height(12.dp))

                        // The same button row as CustomAlertDialog, with the same weight and
                        // spacer layout.
                        Row(modifier = Modifier.fillMaxWidth()) {
                            dismissText?.let {
                                Button(
                                    onClick = { onDismiss() },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1F),
                                ) {
                                    Text(dismissText)
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            // Confirm does not close the dialog. After a confirmed input the
                            // caller must set show to false.
                            Button(
                                onClick = {
                                    when {
                                        limitLetters != null -> {
                                            // Confirm fires only when the text is one or more
                                            // ASCII letters or digits and at most limitLetters long.
                                            // With limitLetters = 3, "ab1" confirms, but "abcd",
                                            // "a-b" and "" do nothing, and the dialog stays open.
                                            if (editedMessage.matches("^[a-zA-Z0-9]+$".toRegex()) && editedMessage.length <= limitLetters) {
                                                onConfirm(editedMessage)
                                            }
                                        }

                                        else -> {
                                            // With no limit set, any text is confirmed unchecked,
                                            // including an empty string or whitespace.
                                            onConfirm(editedMessage)
                                        }
                                    }

                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1F),
                            ) {
                                Text(confirmText)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Has no show flag and appears whenever it is composed, so the caller controls visibility by
     * composing it or not. The single button and any outside or back dismissal all call onDismiss.
     */
    @Composable
    fun ErrorAlertDialog(
        message: String,
        onDismiss: () -> Unit
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { onDismiss() }) {
                    // A fixed label for the only button, which closes the dialog through
                    // onDismiss.
                    Text(text = "關閉")
                }
            },
            title = null,
            text = {
                Text(text = message)
            },
            containerColor = Color.White,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
