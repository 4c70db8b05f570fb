package com.tortafen.golfcar.presentation.ui

import androidx.activity.ComponentActivity

/**
 * Base of the app's activities. MainActivity extends it for setContent and the activity lifecycle.
 */
open class BaseComponentActivity : ComponentActivity()
