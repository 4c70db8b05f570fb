/*
 * Wraps UpstreamService calls in cold Flows whose emitted result replaces thrown exceptions with
 * null, an error-body alternative, or no emission. Each request runs only when a caller collects
 * its flow, and the calls share nothing except the injected service.
 */
package com.tortafen.golfcar.business.repository

import com.tortafen.golfcar.business.upstream.GeoFencingParse
import com.tortafen.golfcar.business.upstream.UpstreamService
import com.tortafen.golfcar.business.upstream.VinTokenPost
import com.tortafen.golfcar.common.DebugHelper
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class UpstreamRepository(private var upstreamService: UpstreamService) {

    private val TAG = "UpstreamRepository"

    /**
     * Emits the TokenID from the token response. It emits null without sending a request when
     * either Base64 input is empty, and also emits null when the request throws.
     */
    fun executeGetTokenSuspend(licenseBase64: String, mDvrIdBase64: String): Flow<String?> = flow {
        if (licenseBase64.isEmpty() || mDvrIdBase64.isEmpty()) {
            DebugHelper.debugLog(TAG, "licenseBase64:$licenseBase64, mDvrIdBase64:$mDvrIdBase64")
            emit(null)
            return@flow
        }
        try {
            // The caller's DVR id goes into the phone field and the license into userName,
            // alongside fixed token and version values.
            val tokenPost = VinTokenPost(
                token = "a2luZ3dheWtiVFJRb0kvZlNERjhJMzJrU0xlUS9OZkJYcVlqWllaOXRNVGhJWEpvZz0=",
                phone = mDvrIdBase64,
                userName = licenseBase64,
                version = "1.0.4"
            )

            val tokenParse = upstreamService.postToken(
                userName = "acmecorp",
                vinTokenPost = tokenPost
            )
            DebugHelper.debugLog(TAG, "postToken response: $tokenParse")
            emit(tokenParse.TokenID)
        } catch (exception: Exception) {
            emit(null)
            exception.printStackTrace()
        }
    }

    /**
     * Emits the raw HttpResponse whatever its status, so the caller must check it. If the call
     * throws, the flow completes without emitting.
     */
    fun executeUpdateCanDataJson(
        token: String,
        deviceId: String,
        updateCanDataJsonString: String
    ): Flow<HttpResponse> = flow {
        try {
            val response = upstreamService.postUpdateCanDataJson(
                token,
                deviceId,
                updateCanDataJsonString
            )
            emit(response)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Emits the server epoch, or null if the request or its decoding throws.
     */
    fun executeGetEpoch(): Flow<Int?> = flow {
        try {
            val epoch = upstreamService.getEpoch().epoch
            emit(epoch)
        } catch (exception: Exception) {
            emit(null)
            exception.printStackTrace()
        }
    }

    /**
     * Left holds the decoded fences for a 2xx status, and Right holds the raw body text otherwise.
     * An exception ends the flow with no emission.
     */
    fun execGetUserFence(deviceId: String): Flow<Either<GeoFencingParse, String>> = flow {
        try {
            val response = upstreamService.getUserFence(deviceId)
            DebugHelper.debugLog(TAG, "getUserFence response: $response, ${response.status}")
            if (!response.status.isSuccess()) {
                // A failed response is read as text because it is not decoded into
                // GeoFencingParse.
                val body = response.bodyAsText()
                DebugHelper.debugLog(TAG, "getUserFence fail code=${response.status.value}, body=$body")
                emit(Either.Right(body))
                return@flow
            }
            val parse = response.body<GeoFencingParse>()
            emit(Either.Left(parse))
        } catch (e: Exception) {
            DebugHelper.debugLog(TAG, "getUserFence error: ${e.message}")
        }
    }
}
