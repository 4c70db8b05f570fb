/*
 * Wraps composable content in the app's Material 3 theme: a light scheme with a black primary
 * color and a background taken from a color resource, plus the app's Typography. Content is placed
 * inside AppBox.
 */
package com.tortafen.golfcar.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.tortafen.golfcar.R
import com.tortafen.golfcar.presentation.component.AppBox

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun GolfCarTheme(
    content: @Composable () -> Unit
) {
    // Built inside the composable because colorResource can only be read during composition.
    val colors = lightColorScheme(
        primary = stringColorBlack,
        background = colorResource(id = R.color.backgroundBlack),
    )

    MaterialTheme(
        colorScheme = colors,
        typography = Typography,
        content = {
            AppBox {
                content()
            }
        }
    )
}
