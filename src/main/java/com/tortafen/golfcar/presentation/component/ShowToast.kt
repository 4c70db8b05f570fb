package com.tortafen.golfcar.presentation.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShowToast {
    var message by mutableStateOf<String?>(null)

    /**
     * Sets message at once and clears it after durationMillis on the main thread. onFinish runs
     * just before the clear.
     */
    fun show(msg: String, durationMillis: Long = 3000L, onFinish: () -> Unit) {
        message = msg
        CoroutineScope(Dispatchers.Main).launch {
            delay(durationMillis)
            onFinish.invoke()
            message = null
        }
    }
}
