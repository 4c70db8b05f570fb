package com.tortafen.golfcar.presentation.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShowToast {
    var message by mutableStateOf<String?>(null)
    private var job: Job? = null

    /**
     * Sets message at once and clears it after durationMillis on the main thread. onFinish runs
     * just before the clear. A new message cancels the previous one's clear.
     */
    fun show(msg: String, durationMillis: Long = 3000L, onFinish: () -> Unit) {
        message = msg
        job?.cancel()
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(durationMillis)
            onFinish.invoke()
            message = null
        }
    }
}
