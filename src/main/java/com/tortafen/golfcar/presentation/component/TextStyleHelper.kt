/*
 * Builds Compose text styles whose font size comes from three dimension resources (large, medium,
 * small), converted from pixels to sp with the current composition density. Each style function
 * pairs a color resource with one of those sizes, an alignment and sometimes bold weight, and gets
 * the size from getTextUnit. MultipleStylesInText renders a string followed by a red asterisk in
 * the centered content style. Sizes are read through MyApplication.appContext, which must be set
 * before any of these composables run.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.R

object TextStyleHelper {

    /**
     * These keys choose the dimension in getTextUnit; any string other than the title or small
     * key, including TEXT_TYPE_CONTENT, gets the medium size.
     */
    const val TEXT_TYPE_TITLE = "textTypeTitle"
    const val TEXT_TYPE_CONTENT = "textTypeContent"
    const val TEXT_TYPE_SMALL = "textTypeSmall"

    @Composable
    fun getTextUnit(textType: String): TextUnit {
        // A null context throws instead of falling back to a default size.
        val context = MyApplication.appContext ?: throw IllegalStateException("Application context is not initialized")

        val textRes = when (textType) {
            TEXT_TYPE_TITLE -> R.dimen.text_size_large
            TEXT_TYPE_SMALL -> R.dimen.text_size_small
            else -> R.dimen.text_size_medium
        }

        // getDimension returns pixels already scaled for the device. toSp divides by density and
        // font scale, so 48px at density 3 and font scale 1 gives 16.sp.
        val textSizeInPx = context.resources.getDimension(textRes)
        // Reading LocalDensity.current is why this function must be @Composable.
        return with(LocalDensity.current) { textSizeInPx.toSp() }
    }

    /**
     *   Apply format settings for boldTitleLeft
     */
    @Composable
    fun styleBoldTitleLeft(colorRes: Int): TextStyle {
        // colorResource resolves the color within the current composition, so each style function
        // is only callable from composables.
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_TITLE),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Left
        )
    }

    /**
     *   Apply format settings for boldTitleCenter
     */
    @Composable
    fun styleBoldTitleCenter(colorRes: Int): TextStyle {
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_TITLE),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     *   Apply format settings for titleCenter
     */
    @Composable
    fun styleTitleCenter(colorRes: Int): TextStyle {
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_TITLE),
            textAlign = TextAlign.Center
        )
    }

    /**
     *   Apply format settings for titleLeft
     */
    @Composable
    fun styleTitleLeft(colorRes: Int): TextStyle {
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_TITLE),
            textAlign = TextAlign.Left
        )
    }

    /**
     *   Apply format settings for contentCenter
     */
    @Composable
    fun styleContentCenter(colorRes: Int): TextStyle {
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_CONTENT),
            textAlign = TextAlign.Center
        )
    }

    /**
     *   Apply format settings for contentLeft
     */
    @Composable
    fun styleContentLeft(colorRes: Int): TextStyle {
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_CONTENT),
            textAlign = TextAlign.Left
        )
    }

    /**
     *   Apply format settings for contentLeftSmall
     */
    @Composable
    fun styleContentLeftSmall(colorRes: Int): TextStyle {
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_SMALL),
            textAlign = TextAlign.Left
        )
    }

    /**
     *   Apply format settings for contentRight
     */
    @Composable
    fun styleContentRight(colorRes: Int): TextStyle {
        return TextStyle(
            color = colorResource(colorRes),
            fontSize = getTextUnit(TEXT_TYPE_CONTENT),
            textAlign = TextAlign.Right
        )
    }

    /**
     * Composable helper that renders the text itself and returns nothing, unlike the style
     * functions above.
     */
    @Composable
    fun MultipleStylesInText(text: String) {
        val annotatedString = buildAnnotatedString {
            // The caller's text keeps the style's white color; only the appended asterisk is red.
            append(text)
            withStyle(style = SpanStyle(color = Color.Red)) {
                append("*")
            }
        }
        Text(
            text = annotatedString,
            style = styleContentCenter(R.color.colorWhiteText)
        )
    }
}
