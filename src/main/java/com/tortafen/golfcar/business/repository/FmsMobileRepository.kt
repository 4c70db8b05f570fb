package com.tortafen.golfcar.business.repository

import com.tortafen.golfcar.business.fmsMobile.FmsMobileService
import com.tortafen.golfcar.common.DebugHelper
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class FmsMobileRepository(private var fmsMobileService: FmsMobileService) {

    private val TAG = "FmsMobileRepository"

    /**
     * Emits the response body text whatever the status, so the caller sees either the connection
     * string or the error text. Emits null when the request throws.
     */
    fun executeGetIotConnectString(hardwareKey: String): Flow<String?> = flow<String?> {
        val response = fmsMobileService.getIotConnectString(hardwareKey)
        DebugHelper.debugLog(TAG, "getIotConnectString status: ${response.status.value}")
        emit(response.bodyAsText())
    }.catch { exception ->
        DebugHelper.debugLog(TAG, "getIotConnectString error: ${exception.message}")
        emit(null)
    }
}
