/*
 * Builds three Material 3 buttons that lay out an optional leading slot, a text label and an
 * optional trailing slot in one Row. Each one passes the caller's colours and corner radius into
 * ButtonDefaults.buttonColors and a RoundedCornerShape. The component_spacer gap is added only
 * next to a slot that is supplied. BorderIconButton exposes the border, enablement, padding and
 * Row modifier. The other two always pass enabled as true, set no border and use a fixed
 * horizontal padding, and the padded variant wraps its Row in a Box with an extra 8 dp inset.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.tortafen.golfcar.R

/**
 * The defaults give a transparent button with a 1 dp black outline and black content, so a caller
 * that supplies only text and onClick gets an outlined button.
 */
@Composable
fun BorderIconButton(
    modifier: Modifier = Modifier,
    rowModifier: Modifier? = null,
    textModifier: Modifier? = null,
    text: String,
    fontSize: TextUnit = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
    borderWidth: Dp = 1.dp,
    borderColor: Color = colorResource(id = R.color.colorBlack),
    cornerRadius: Dp = dimensionResource(id = R.dimen.btn_radius_size),
    containerColor: Color = colorResource(id = R.color.transparent),
    contentColor: Color = colorResource(id = R.color.colorBlack),
    contentPadding: PaddingValues = PaddingValues(
        horizontal = dimensionResource(id = R.dimen.padding_small_m),
        vertical = 0.dp
    ),
    onClick: () -> Unit,
    enabled: Boolean = true,
    rightContent: (@Composable () -> Unit)? = null,
    leftContent: (@Composable () -> Unit)? = null
) {
    // enabled is forwarded to the Material Button, which ignores clicks and takes its disabled
    // colours from buttonColors when it is false.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(cornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        border = BorderStroke(borderWidth, borderColor),
        contentPadding = contentPadding,
    ) {
        // Without rowModifier the Row fills the button width, which lets the weighted text below
        // stretch. A rowModifier from the caller replaces this entirely, so it must set its own
        // width if the label should still stretch.
        Row(
            modifier = rowModifier ?: Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer comes after the leading slot, so the gap always sits between the slot and
            // the text, and no gap appears when leftContent is null.
            leftContent?.let {
                it()
                Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
            }
            // Weight 1f gives the text all the width left after the slots and spacers, so the
            // trailing slot lands at the Row's right edge. Passing textModifier drops that weight.
            Text(
                text = text,
                modifier = textModifier ?: Modifier.weight(1f),
                fontSize = fontSize,
            )
            // This mirrors the leading case: the spacer comes before the content, so the gap stays
            // on the text side.
            rightContent?.let {
                Spacer(Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                it()
            }
        }
    }
}

@Composable
fun NonBorderIconButton(
    modifier: Modifier = Modifier,
    textModifier: Modifier? = null,
    text: String,
    fontSize: TextUnit = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
    cornerRadius: Dp = dimensionResource(id = R.dimen.btn_radius_size),
    containerColor: Color = colorResource(id = R.color.transparent),
    contentColor: Color = colorResource(id = R.color.colorBlack),
    onClick: () -> Unit,
    rightContent: (@Composable () -> Unit)? = null,
    leftContent: (@Composable () -> Unit)? = null
) {
    // enabled is hard-coded to true, so callers cannot show this button disabled.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = true,
        shape = RoundedCornerShape(cornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        contentPadding = PaddingValues(
            horizontal = dimensionResource(id = R.dimen.padding_small_m),
            vertical = 0.dp
        ),
    ) {
        // The Row has no width modifier, so without a trailing slot it wraps its children and
        // Arrangement.Center places them in the middle.
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            leftContent?.let {
                it()
                Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
            }
            Text(
                text = text,
                modifier = textModifier ?: Modifier,
                fontSize = fontSize,
            )
            // Unlike BorderIconButton, the gap before the trailing slot is a weighted spacer. It
            // takes the Row's leftover width and pushes rightContent toward the Row's end.
            rightContent?.let {
                Spacer(modifier = Modifier.weight(1f))
                it()
            }
        }
    }
}


@Composable
fun PaddedNonBorderIconButton(
    modifier: Modifier = Modifier,
    textModifier: Modifier? = null,
    text: String,
    fontSize: TextUnit = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT),
    cornerRadius: Dp = dimensionResource(id = R.dimen.btn_radius_size),
    containerColor: Color = colorResource(id = R.color.transparent),
    contentColor: Color = colorResource(id = R.color.colorBlack),
    onClick: () -> Unit,
    rightContent: (@Composable () -> Unit)? = null,
    leftContent: (@Composable () -> Unit)? = null
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = true,
        shape = RoundedCornerShape(cornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        contentPadding = PaddingValues(
            horizontal = dimensionResource(id = R.dimen.padding_small_m),
            vertical = 0.dp
        ),
    ) {
        Box(
            contentAlignment = Alignment.Center // 確保 Row 在 Box 內置中
        ) {
            // The 8 dp inset is added on top of the button's own contentPadding.
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                leftContent?.let {
                    it()
                    Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                }
                // When no textModifier is given, the text is aligned to the Row's vertical centre.
                Text(
                    text = text,
                    modifier = textModifier ?: Modifier.align(Alignment.CenterVertically),
                    fontSize = fontSize,
                )
                // This is the same weighted spacer as in NonBorderIconButton, pushing the trailing
                // slot toward the end of the Row.
                rightContent?.let {
                    Spacer(modifier = Modifier.weight(1f))
                    it()
                }
            }
        }
    }
}
