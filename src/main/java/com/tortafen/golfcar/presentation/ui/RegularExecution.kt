package com.tortafen.golfcar.presentation.ui

import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val REGULAR_EXECUTION_INTERVAL = 1000L

/**
 * Keeps the clock of the TitleBar current: checks the time every second and sends
 * updateTimeEvent when the HH:mm text changes. Runs until its coroutine is cancelled.
 */
suspend fun runRegularExecution(viewModel: AppViewModel) {
    while (currentCoroutineContext().isActive) {
        val time = Utility.getCurTimeHHmm()
        if (time != viewModel.state.value.currentTime) {
            viewModel.onTriggerAppEvent(AppEvent.updateTimeEvent(time))
        }
        delay(REGULAR_EXECUTION_INTERVAL)
    }
}
