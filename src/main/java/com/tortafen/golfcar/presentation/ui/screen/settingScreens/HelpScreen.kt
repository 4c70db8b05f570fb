/*
 * Shows a help page with a header row and a content area, where the header holds a back arrow, a
 * title and four tabs. The content shows an image, a title and a body text, all chosen by the
 * selected tab. HelpScreen keeps the selected index in state. MyTabs keeps its own copy for the
 * indicator and reports each click through onSelected, which writes state so that the content area
 * recomposes. Both copies start at 0 and change only together on a click, so they stay in step.
 * Three plain functions map indices 0 to 3 onto string and drawable resources, with a fallback for
 * any other value.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController

import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

@Composable
fun HelpScreen(
    navHostController: NavHostController,
    onBack: () -> Unit,
    sharedViewModel: SharedViewModel
) {
    // Selected tab index, read by the three lookup functions below. remember keeps it across
    // recompositions but not across a recreation of the composition, which brings the screen back
    // to tab 0.
    var state by remember { mutableIntStateOf(0) }

    // Called on each composition of this screen, before any layout is emitted.
    ComposeUtility.ForceNavigateToDrivingPage(navHostController)

    //Tab Page
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = dimensionResource(R.dimen.padding_medium), top = dimensionResource(R.dimen.padding_small_m)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        //Back row
        Box (
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The header Box has weight 1f against the content row's 5f, and both are the only
            // children of the column. So the header gets one sixth of the padded height; for
            // example, 600dp gives 100dp here and 500dp below.
            Row(
                modifier = Modifier
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fillMaxHeight with aspectRatio(1f) makes the arrow a square as tall as the
                // header, and the whole square is the tap target for onBack.
                Image(
                    painter = painterResource(R.drawable.ic_arrow_left),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(1f)
                        .clickable(onClick = onBack),
                )

                Spacer(Modifier.size(dimensionResource(R.dimen.component_spacer)))

                Text(
                    text = stringResource(R.string.setting_screen_help),
                    modifier = Modifier
                        .fillMaxHeight()
                        .wrapContentHeight(Alignment.CenterVertically),
                    color = colorResource(R.color.colorWhiteText),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    fontWeight = FontWeight.Bold
                )

                // Two spacers in a row leave a gap of twice padding_large between the title and
                // the tabs.
                Spacer(Modifier.width(dimensionResource(R.dimen.padding_large)))
                Spacer(Modifier.width(dimensionResource(R.dimen.padding_large)))
                // A tab click first updates MyTabs' own index and then calls this lambda, which
                // copies the index into state.
                MyTabs(
                    Modifier.fillMaxHeight(),
                    onSelected = { index ->
                        state = index
                        DebugHelper.debugLog("HelpScreen", "Selected tab index: $index")
                    }
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(5f)
                .padding(dimensionResource(R.dimen.padding_large)),
            verticalAlignment = Alignment.Top
        ) {

            // The image and the text column each take weight 1f, so they split the row width in
            // half, and aspectRatio(1f) asks for a square image of that width.
            Image(
                painter = painterResource(getHelpImageRes(state)),
                contentDescription = null,
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // maxLines = 1 keeps the content title to a single line however long the string
                // is.
                Text(
                    text = getHelpContentTitleText(state),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = dimensionResource(R.dimen.padding_medium)
                        ),
                    maxLines = 1,
                    style = TextStyleHelper.styleTitleLeft(R.color.colorWhiteText),
                )
                Spacer(
                    Modifier.size(dimensionResource(R.dimen.component_spacer))
                )
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = dimensionResource(R.dimen.padding_medium)
                        ),
                    text = getHelpContentText(state),
                    style = TextStyleHelper.styleContentLeft(R.color.colorWhiteText),
                )
            }
        }
    }
}



/**
 * Builds the tab row from a fixed list of titles. A title's list position is the index sent to
 * onSelected, so it must match the order of the when branches in the lookup functions. The tab
 * holds its own selected index for the indicator and for each tab's selected flag.
 */
@Composable
fun MyTabs(modifier: Modifier, onSelected: (index: Int) -> Unit) {

    // Index order: 0 operation, 1 module_err, 2 emergency, 3 contract_info, the same as the when
    // branches in the three lookup functions.
    val tabTitles = listOf(
        stringResource(R.string.help_screen_operation),
        stringResource(R.string.help_screen_module_err),
        stringResource(R.string.help_screen_emergency),
        stringResource(R.string.help_screen_contract_info)
    )
    // Local to the tab row and separate from HelpScreen's state; it drives only the indicator and
    // the selected flags.
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    // The indicator reads tabPositions[selectedTabIndex]. This is in range because the index is
    // only ever set from forEachIndexed over the four titles, and TabRow gives one position per
    // tab.
    TabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier,
        containerColor = colorResource(R.color.transparent),
        contentColor = colorResource(R.color.colorWhiteText),

        indicator = { tabPositions ->
            TabRowDefaults.Indicator(
                Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]).height(dimensionResource(R.dimen.padding_small_s)),
                color = colorResource(R.color.colorWhiteText)
            )
        },
        tabs = {
            tabTitles.forEachIndexed { index, title ->
                Tab(
                    selected = (selectedTabIndex == index),
                    onClick = {
                        selectedTabIndex = index
                        onSelected(index)
                    },
                    modifier = Modifier.wrapContentWidth(),
                    text = { MyTabTitle(title) },
                    selectedContentColor = colorResource(R.color.colorWhiteText),
                    unselectedContentColor = colorResource(R.color.colorWhiteText)
                )
            }
        },
    )
}

/**
 * One tab label on a single line, in the title size. The colour is given explicitly, like the
 * other texts of this screen, so it does not depend on the tab's content colour.
 */
@Composable
fun MyTabTitle(title: String) {
    Text(
        text = title,
        maxLines = 1,
        style = TextStyleHelper.styleTitleCenter(R.color.colorWhiteText)
    )
}

/**
 * Maps a tab index to its content title through Utility.getString. For example, index 2 gives
 * help_screen_emergency_content_title, and any index outside 0 to 3 gives an empty string.
 */
fun getHelpContentTitleText(index: Int): String {
    return when (index) {
        0 -> Utility.getString(R.string.help_screen_operation_content_title)
        1 -> Utility.getString(R.string.help_screen_module_err_content_title)
        2 -> Utility.getString(R.string.help_screen_emergency_content_title)
        3 -> Utility.getString(R.string.help_screen_contract_info_content_title)
        else -> ""
    }
}

/**
 * Same mapping as the title function but for the body text. For example, index 1 gives
 * help_screen_module_err_content, and an index outside 0 to 3 gives an empty body.
 */
fun getHelpContentText(index: Int): String {
    return when (index) {
        0 -> Utility.getString(R.string.help_screen_operation_content)
        1 -> Utility.getString(R.string.help_screen_module_err_content)
        2 -> Utility.getString(R.string.help_screen_emergency_content)
        3 -> Utility.getString(R.string.help_screen_contract_info_content)
        else -> ""
    }
}

/**
 * Returns a drawable resource id for painterResource. Indices 0 to 3 each pick their own drawable,
 * so state 3 shows ic_nav_car_w, and any other index falls back to ic_alarm, so the call always
 * has a valid id.
 */
fun getHelpImageRes(index: Int): Int {
    return when (index) {
        0 -> R.drawable.ic_launcher_foreground
        1 -> R.drawable.ic_launcher_monochrome
        2 -> R.drawable.ic_nav_car_d
        3 -> R.drawable.ic_nav_car_w
        else -> R.drawable.ic_alarm
    }

}
