/*
 * Draws a navigation button whose content is an icon followed by a title-sized label, centered
 * across the full width. The caller supplies the label, click handler and icon resource id, and
 * the colors fall back to color resources.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tortafen.golfcar.R

/**
 * The default colors call colorResource, so they are resolved during composition each time the
 * caller omits them.
 */
@Composable
fun NavigationButton(
    modifier: Modifier = Modifier,
    text: String,
    containerColor: Color = colorResource(R.color.transparent),
    contentColor: Color = colorResource(R.color.colorBlack),
    onClick: () -> Unit,
    extra: Int? = null,
    leftImageId: Int = 0,
) {
    // The content padding is zero, so only the Row's fill and the icon's padding set the inner
    // spacing. The corner radius reuses the padding_medium dimension.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(dimensionResource(id = R.dimen.padding_medium)),
        colors = ButtonDefaults.textButtonColors(
            contentColor = contentColor,
            containerColor = containerColor
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The Row fills the button's width and centers both children on both axes, so the icon and
        // label stay together in the middle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(alignment = Alignment.CenterVertically),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The image is loaded from leftImageId and scaled Inside, so a large image shrinks to
            // fit but a small one is never enlarged.
            Image(
                painter = painterResource(leftImageId),
                contentDescription = "Home Icon",
                modifier = Modifier.padding(dimensionResource(id = R.dimen.padding_small_s)),
                contentScale = ContentScale.Inside
            )
            Text(
                text = text, fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                textAlign = TextAlign.Center
            )
        }
    }
}
