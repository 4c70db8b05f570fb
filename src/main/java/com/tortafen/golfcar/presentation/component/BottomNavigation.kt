/*
 * Draws a three-button bottom navigation bar and marks one button as selected by comparing
 * currentPage with the route-name constants. Each button gets an equal share of the width. Its
 * icon, background and text color switch together on that comparison. Clicks only call the
 * caller's callbacks, so the caller must pass the new currentPage back in for the highlight to
 * move.
 */
package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource

import com.tortafen.golfcar.R

/**
 * currentPage must match one of these strings exactly to select a button; any other value leaves
 * all three unselected.
 */
const val HOME_SCREEN = "Home"
const val DRIVING_SCREEN = "Driving"
const val SETTING_SCREEN = "Setting"

@Composable
fun BottomNavigationBar(
    modifier: Modifier = Modifier,
    currentPage: String,
    onHomeClick: () -> Unit,
    onDrivingClick: () -> Unit,
    onSettingClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = dimensionResource(R.dimen.padding_medium),
                vertical = dimensionResource(R.dimen.padding_small_s)
            ),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f on each of the three children splits all the width left after padding into
        // thirds, so SpaceEvenly has no free space to spread.
        NavigationButtonWithDynamicColors(
            modifier = Modifier.weight(1f),
            text = stringResource(R.string.home_screen),
            onClick = onHomeClick,
            iconRes = if (currentPage == HOME_SCREEN) R.drawable.ic_nav_home_d else R.drawable.ic_nav_home_w,
            selected = currentPage == HOME_SCREEN
        )
        NavigationButtonWithDynamicColors(
            modifier = Modifier.weight(1f),
            text = stringResource(R.string.driving_status_screen),
            onClick = onDrivingClick,
            iconRes = if (currentPage == DRIVING_SCREEN) R.drawable.ic_nav_car_d else R.drawable.ic_nav_car_w,
            selected = currentPage == DRIVING_SCREEN
        )
        NavigationButtonWithDynamicColors(
            modifier = Modifier.weight(1f),
            text = stringResource(R.string.setting_screen),
            onClick = onSettingClick,
            iconRes = if (currentPage == SETTING_SCREEN) R.drawable.ic_nav_settings_d else R.drawable.ic_nav_settings_w,
            selected = currentPage == SETTING_SCREEN
        )
    }
}

/**
 * 导航按钮组件，用于底部导航栏
 *
 * 此组件提供了一个适应不同状态（选中/未选中）的导航按钮，它包括图标和文本。
 *
 * @param modifier 用于自定义布局的修饰符，默认为 Modifier。
 * @param text 按钮显示的文本。
 * @param onClick 按钮点击事件处理函数。
 * @param iconRes 按钮图标的资源ID。
 * @param selected 按钮是否处于选中状态。
 *
 * 组件使用自定义的背景颜色和内容颜色来区分按钮的选中状态和非选中状态。
 * 它使用 `NavigationButton` 组件来实现具体的UI布局和交互功能。
 */
@Composable
fun NavigationButtonWithDynamicColors(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit,
    iconRes: Int,
    selected: Boolean
) {
    // 根据选中状态设置背景颜色
    val backgroundColor =
        if (selected) colorResource(R.color.backgroundGray) else colorResource(R.color.transparent)
    // A selected button gets black content on a gray background. An unselected one gets white text
    // on a transparent background, so the bar behind it shows through.
    val contentColor =
        if (selected) colorResource(R.color.colorBlack) else colorResource(R.color.colorWhiteText)

    // The chosen icon is passed as leftImageId, so NavigationButton decides where it sits beside
    // the text.
    NavigationButton(
        modifier = modifier,
        text = text,
        containerColor = backgroundColor,
        contentColor = contentColor,
        onClick = onClick,
        leftImageId = iconRes
    )
}
