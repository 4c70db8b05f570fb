package com.tortafen.golfcar.business

import androidx.lifecycle.ViewModel
import com.tortafen.golfcar.business.repository.FmsMobileRepository
import kotlinx.coroutines.flow.firstOrNull

/**
 * ViewModel for the FMS mobile API.
 */
class FmsMobileViewModel(
    private var fmsMobileRepository: FmsMobileRepository
) : ViewModel() {

    /**
     * Returns the IoT Hub device connection string, the error text the server sent, or null when
     * the request failed.
     */
    suspend fun executeGetIotConnectString(hardwareKey: String): String? {
        return fmsMobileRepository.executeGetIotConnectString(hardwareKey).firstOrNull()
    }
}
