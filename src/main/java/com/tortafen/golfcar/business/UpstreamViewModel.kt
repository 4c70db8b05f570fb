/*
 * Holds the upstream session state (hardware id in base64, license, token) and wraps the
 * repository calls that need it. executeGetUpstreamToken stores the token asynchronously, and
 * executeUploadCanData returns false until that token is set. Epoch results go to AppViewModel as
 * an AppEvent rather than being returned. Geofence and CAN upload calls suspend and read only the
 * first emission of their repository flow.
 */
package com.tortafen.golfcar.business

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.business.repository.Either
import com.tortafen.golfcar.business.repository.UpstreamRepository
import com.tortafen.golfcar.business.upstream.GeoFencingParse
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent

import io.ktor.http.isSuccess

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * ViewModel for UPStream.
 */
class UpstreamViewModel(
    private var upstreamRepository: UpstreamRepository,
    private var appViewModel: AppViewModel,
    private var sharedViewModel: SharedViewModel
) : ViewModel() {

    private val TAG = "UpstreamViewModel"

    private var upstreamToken: String = ""

    /**
     * Read once at construction; a null lookup leaves it empty, which makes uploads retry the
     * lookup.
     */
    private var mDvrIdBase64 : String = Utility.getBase64HardwareId(MyApplication.appContext) ?: ""

    private var mLicenseBase64: String = ""

    /**
     * Must be set before executeGetUpstreamToken, which reads the license at call time.
     */
    public fun setLicenseBase64(licenseBase64: String) {
        mLicenseBase64 = licenseBase64
    }

    public fun getMDvrIdBase64(): String {
        return if (mDvrIdBase64.isNotEmpty()) mDvrIdBase64 else ""
    }

    val upStreamToken: String get() = upstreamToken

    fun executeGetUpstreamToken()
    {
        // Collected in viewModelScope, so it is cancelled when the ViewModel is cleared; null
        // emissions keep the previous token.
        upstreamRepository
            .executeGetTokenSuspend(mLicenseBase64, mDvrIdBase64)
            .onEach { token ->
                // Process the token as needed
                if (token != null)
                {
                    upstreamToken = token
                }
            }
            .launchIn(viewModelScope)
    }

    fun executeGetEpoch()
    {
        upstreamRepository
            .executeGetEpoch()
            .onEach { epoch ->
                // Process the epoch as needed
                if (epoch != null) {
                    // Null epochs are skipped, so no event fires for them.
                    appViewModel.onTriggerAppEvent(
                        AppEvent.updateEpochEvent(epoch))
                }
            }
            .launchIn(viewModelScope)
    }

    // POST CAN data
    suspend fun executeUploadCanData(canData: String): Boolean {
        // With no id, this call retries the lookup and still reports false; only a later call can
        // use the refreshed id.
        if (mDvrIdBase64.isEmpty())
        {
            mDvrIdBase64 = Utility.getBase64HardwareId(MyApplication.appContext) ?: ""
            return false
        }
        if (upstreamToken.isEmpty()) {
            DebugHelper.debugLog(TAG, "Upstream token is empty, cannot upload CAN data.")
            return false
        }
        // Exceptions thrown by the repository flow are caught here and reported as false.
        return try {
            val response = upstreamRepository
                .executeUpdateCanDataJson(upstreamToken, mDvrIdBase64, canData)
                .firstOrNull()
            // A missing response (empty flow) or any non-2xx status counts as failure.
            val success = response?.status?.isSuccess() == true
            if (success) {
                DebugHelper.debugLog(TAG, "CAN data upload successful.")
            } else {
                DebugHelper.debugLog(TAG, "CAN data upload failed.")
            }
            success
        } catch (e: Exception) {
            DebugHelper.debugLog(TAG, "CAN data upload exception: ${e.message}")
            false
        }
    }

    /**
     * Replaces the id sent with later CAN uploads; an empty value triggers the retry path there.
     */
    fun setMDvrIdBase64(mDvrIdBase64: String) {
        this.mDvrIdBase64 = mDvrIdBase64
    }

    suspend fun executeGetGeoFencing(deviceId: String): GeoFencingParse? {

        val result = upstreamRepository.execGetUserFence(deviceId).firstOrNull()

        // Left carries the parsed fence and Right a failure; an empty flow gives null, the same as
        // Right.
        return when (result) {
            is Either.Left ->
            {
                DebugHelper.debugLog(TAG, "GeoFencing data: ${result.value}")
                DebugHelper.debugLog(TAG, "GeoFencing data: ${result}")
                result.value

            }
            is Either.Right ->
            {
                DebugHelper.debugLog(TAG, "Failed to get GeoFencing data: ${result.value}")
                null

            }
            null -> null
        }
    }
}
