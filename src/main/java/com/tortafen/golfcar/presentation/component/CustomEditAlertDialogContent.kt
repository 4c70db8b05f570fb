/*
 * Renders the body of a dialog that edits one line of text: a title, a filtered text field and one
 * or two buttons. The text lives in the caller's MutableState, so the caller sees each accepted
 * keystroke, and confirm reports whatever the state holds at click time. Calling the instance as a
 * function (via invoke) emits the layout. Neither button resets the state, so the last text stays
 * there after the dialog closes.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tortafen.golfcar.R

class CustomEditAlertDialogContent(
    private val title: String?,
    private val isDigit: Boolean,
    private val limitLetters: Int?,
    private val isLetterOrDigit: Boolean,
    private val inputValue: MutableState<String>,
    private val dismissText: String?,
    private val onDismiss: () -> Unit,
    private val onConfirm: (String) -> Unit,
    private val confirmText: String
) {
    @Composable
    operator fun invoke() {
        // The Column fills its parent. The title and the field split the height left after the
        // button row in a 1:3 ratio, because only those two carry a weight.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null title becomes an empty string. Its weighted slot is still kept, so the layout
            // proportions do not change.
            Text(
                text = title ?: "",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = dimensionResource(R.dimen.padding_medium)),
                style = TextStyleHelper.styleTitleCenter(R.color.colorBlack)
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(3f)
                    .padding(dimensionResource(R.dimen.padding_medium)),
                contentAlignment = Alignment.Center
            ) {
                // Whether the keyboard shows numbers or text is only a hint. The real limits on
                // the text come from onValueChange below.
                OutlinedTextField(
                    value = inputValue.value,
                    onValueChange = { newValue ->
                        if (limitLetters != null && newValue.length > limitLetters) return@OutlinedTextField

                        val filtered = when {
                            // When isDigit is set, this rule wins over isLetterOrDigit. Only
                            // digits and '.' are kept, so "12a.5" becomes "12.5". The number
                            // keyboard alone does not stop pasted text.
                            isDigit -> newValue.filter { it.isDigit() || it == '.' }
                            // Letters must be ASCII A–Z or a–z, but isDigit also accepts digits
                            // from other Unicode scripts. So "ab-12é" becomes "ab12".
                            isLetterOrDigit -> newValue.filter { c -> c in 'A'..'Z' || c in 'a'..'z' || c.isDigit() }
                            else -> newValue
                        }
                        inputValue.value = filtered
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyleHelper.styleContentCenter(R.color.colorBlack),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (isDigit) KeyboardType.Number else KeyboardType.Text,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // With a null dismissText, both the dismiss button and its spacer are left out,
                // and the confirm box gets the whole row width. Otherwise the two boxes share the
                // row equally, each with weight 1.
                dismissText?.let {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(dimensionResource(R.dimen.btn_radius_size)))
                            .background(colorResource(R.color.backgroundBlack)),
                        contentAlignment = Alignment.Center
                    ) {
                        // onDismiss is passed as is and gets no text, unlike the confirm callback.
                        TextButton(
                            onClick = onDismiss,
                            content = { Text(text = it) }
                        )
                    }
                    //margin
                    Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(dimensionResource(R.dimen.btn_radius_size)))
                        .background(colorResource(R.color.backgroundBlack)),
                    contentAlignment = Alignment.Center
                ) {
                    // The value is read when the button is clicked, not when the dialog is
                    // composed, so it reflects the last filtered edit.
                    TextButton(
                        onClick = { onConfirm(inputValue.value) },
                        content = { Text(text = confirmText) }
                    )
                }
            }
        }
    }
}
