/*
 * Renders a single-line, centered text input with a rounded white border box, a gray hint shown
 * while the value is empty, and keyboard-action handling. The caller owns the text state: each
 * edit goes out through onValueChange, and the box shows only the value passed back in. On Done or
 * Next, a supplied callback replaces the built-in focus behavior entirely rather than adding to
 * it.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.tortafen.golfcar.R

/**
 * The fontSize and cornerRadius defaults are resolved on each composition, from TextStyleHelper
 * and the btn_radius_size dimension resource.
 */
@Composable
fun InputTextField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String = "",
    fontSize: TextUnit = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
    cornerRadius: Dp = dimensionResource(id = R.dimen.btn_radius_size),
    borderColor: Color = Color.Gray,
    textColor: Color = Color.Black,
    placeholderColor: Color = Color.Gray,
    onDone: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Center alignment here matches the hint's TextAlign.Center, so the placeholder and typed text
    // sit at the same horizontal position.
    val textStyle = TextStyle(
        color = textColor,
        fontSize = fontSize,
        textAlign = TextAlign.Center
    )

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = textStyle,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                if (onDone != null) {
                    // When onDone is given, the keyboard is neither hidden nor unfocused here, so
                    // the caller must do that itself if needed.
                    onDone()
                } else {
                    // The controller can be null, so the safe call skips hiding, while clearFocus
                    // still runs.
                    keyboardController?.hide()
                    focusManager.clearFocus()
                }
            },
            onNext = {
                if (onNext != null) {
                    // A supplied onNext suppresses the default moveFocus call below.
                    onNext()
                } else {
                    // 預設行為：如果有多個欄位，切換到下一個欄位
                    focusManager.moveFocus(FocusDirection.Next)
                }
            }
        ),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .border(1.dp, borderColor, RoundedCornerShape(cornerRadius))
                    .background(Color.White, RoundedCornerShape(cornerRadius))
                    .padding(
                        horizontal = 0.dp,
                        vertical = dimensionResource(id = R.dimen.padding_small_m)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The hint is composed before innerTextField, so the cursor and any text draw on
                // top of it within the Box.
                if (value.isEmpty()) {
                    Text(
                        text = hint,
                        modifier = Modifier.fillMaxWidth(),
                        color = placeholderColor,
                        fontSize = fontSize,
                        textAlign = TextAlign.Center
                    )
                }
                innerTextField()
            }
        }
    )
}
