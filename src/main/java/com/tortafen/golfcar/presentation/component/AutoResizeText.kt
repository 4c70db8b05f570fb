/*
 * Finds the largest font size at which a string fits its box, then draws the string at that size.
 * The search starts at maxFontSize and steps down by 2 sp at a time. The width version compares
 * the measured width of the whole string with the box's maximum width. The height version compares
 * the font's line height with the box's maximum height. Each search runs in a LaunchedEffect on a
 * background dispatcher, writes its result into remembered state, and nothing is drawn until the
 * first search has finished.
 */
package com.tortafen.golfcar.presentation.component

import android.graphics.Typeface
import android.text.TextPaint
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AutoResizeTextWidth(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxFontSize: TextUnit = 48.sp,
    minFontSize: TextUnit = 10.sp,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Center,
    maxLines: Int = 1
) {
    // Stays false until the first measurement ends, so the text never appears at an unfitted size.
    // After that it stays true, so a later re-measure keeps showing the previous size until the
    // new one is written.
    var isReady by remember { mutableStateOf(false) }
    var fittedFontSize by remember { mutableStateOf(maxFontSize) }
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier,
    ) {
        // Converted to pixels so it can be compared directly with TextPaint.measureText, which
        // works in pixels.
        val constraintsWidthPx = with(density) { maxWidth.toPx() }

        // Only inputs that change the chosen size are keys, so color or alignment changes don't
        // re-measure. Weights from W600 up are drawn bold, so they are measured bold.
        LaunchedEffect(text, constraintsWidthPx, maxFontSize, minFontSize, fontWeight) {
            // Measuring runs off the main thread; the state writes at the end trigger
            // recomposition.
            withContext(Dispatchers.Default) {
                var currentFontSize: TextUnit = maxFontSize
                val textPaint = TextPaint().apply {
                    isAntiAlias = true
                    typeface = if (fontWeight != null && fontWeight >= FontWeight.W600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                }

                // With the defaults, sizes 48, 46 and so on down to 10 sp are tried; if none fits,
                // the loop drops to 8 sp and exits.
                while (currentFontSize >= minFontSize) {
                    textPaint.textSize = with(density) { currentFontSize.toPx() }

                    // Measures the string as one unbroken line and ignores maxLines, so text that
                    // would fit when wrapped still shrinks.
                    val textWidth = textPaint.measureText(text)

                    if (textWidth <= constraintsWidthPx) {
                        break
                    } else {
                        // Sizes between steps are never tried; for example, going from 47 sp with
                        // a minimum of 10 sp tries 11 sp, then falls to 9 sp.
                        currentFontSize = (currentFontSize.value - 2).sp
                    }
                }

                // When nothing fits, the size is raised back to minFontSize, and the Text
                // ellipsizes whatever still overflows.
                fittedFontSize = if (currentFontSize < minFontSize) minFontSize else currentFontSize
                isReady = true
            }
        }

        if (isReady) {
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                color = color,
                fontSize = fittedFontSize,
                fontWeight = fontWeight,
                textAlign = textAlign,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines
            )
        }
    }
}

@Composable
fun AutoResizeTextHeight(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxFontSize: TextUnit = 60.sp,
    minFontSize: TextUnit = 10.sp,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Center,
    maxLines: Int = 1
) {
    var isReady by remember { mutableStateOf(false) }
    var fittedFontSize by remember { mutableStateOf(maxFontSize) }
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier,
    ) {
        val constraintsHeightPx = with(density) { maxHeight.toPx() }

        // fontWeight is not a key here, and measuring always uses the regular typeface, because
        // only vertical font metrics are checked.
        LaunchedEffect(text, constraintsHeightPx, maxFontSize, minFontSize) {
            withContext(Dispatchers.Default) {
                var currentFontSize: TextUnit = maxFontSize
                val textPaint = TextPaint().apply {
                    isAntiAlias = true
                    typeface = Typeface.DEFAULT
                }

                while (currentFontSize >= minFontSize) {
                    textPaint.textSize = with(density) { currentFontSize.toPx() }
                    val fontMetrics = textPaint.fontMetrics
                    // Bottom minus top is the font's full line extent at this size. It does not
                    // depend on the characters in text, so the chosen size depends only on the box
                    // height and the size limits.
                    val textHeight = fontMetrics.bottom - fontMetrics.top

                     if (textHeight <= constraintsHeightPx) {
                        break
                    } else {
                        currentFontSize = (currentFontSize.value - 2).sp
                    }
                }

                fittedFontSize = if (currentFontSize < minFontSize) minFontSize else currentFontSize
                isReady = true
            }
        }

        // Only a single line is checked against the height, so maxLines above 1 can overflow the
        // box and be ellipsized.
        if (isReady) {
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                color = color,
                fontSize = fittedFontSize,
                fontWeight = fontWeight,
                textAlign = textAlign,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines
            )
        }
    }
}
