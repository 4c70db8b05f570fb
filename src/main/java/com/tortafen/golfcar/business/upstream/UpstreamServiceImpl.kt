/*
 * Wraps a shared Ktor HttpClient to call four backend endpoints: getting a token for a user name,
 * uploading CAN data as a JSON string, reading the server epoch, and fetching a fence by device
 * id. The token and epoch calls turn the response body into typed results. The upload and fence
 * calls return the raw HttpResponse for the caller to inspect. The upload needs a token and device
 * id passed in as headers.
 */
package com.tortafen.golfcar.business.upstream

import com.tortafen.golfcar.common.DebugHelper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom

class UpstreamServiceImpl(private var httpClient: HttpClient) :
    UpstreamService {
    private val TAG = "UpstreamServiceImpl"
    override suspend fun postToken(userName: String, vinTokenPost: VinTokenPost): VinTokenParse {
        // The user name goes in the URL path, and the request body is the serialized VinTokenPost;
        // call.body() converts the reply into VinTokenParse.
        return httpClient.post(urlString = "https://backend.example/api/auth/GetVinToken/$userName") {
            contentType(ContentType.Application.Json)
            setBody(vinTokenPost)
        }
            .call.body()
    }

    override suspend fun postUpdateCanDataJson(
        token: String,
        deviceId: String,
        jsonString: String
    ): HttpResponse {
        DebugHelper.debugLog(TAG, jsonString)
        return httpClient.post(urlString = "https://backend.example/api/Upstream/UpdateCanDataJson") {
            contentType(ContentType.Application.Json)
            // The string is sent as-is, so the caller must supply already-serialized JSON text.
            setBody(jsonString)
            headers {
                append("X-DeviceID", deviceId)
                append("X-TokenID", token)
            }
        }
    }

    override suspend fun getEpoch(): EpochParse {
        return httpClient.get(
            urlString = "https://backend.example/api/Auth/GetEpoch",
        ) {
            contentType(ContentType.Application.Json)
        }.call.body()
    }

    override suspend fun getUserFence(deviceId: String): HttpResponse {
        DebugHelper.debugLog(TAG, "getUserFence deviceId: $deviceId")
        return httpClient.get {
            url {
                takeFrom("https://backend.example/GetUserFence")
                // The device id is sent as the "did" query parameter.
                parameters.append("did", deviceId)
            }
            contentType(ContentType.Application.Json)
        }.also {
            // The logging is guarded so that an exception while building the log text doesn't fail
            // the call; the response is returned either way.
            try {
                DebugHelper.debugLog(TAG, "getUserFence response: $it;${it.status.value}")
            } catch (e: Exception) {
                DebugHelper.debugLog(TAG, "getUserFence response exception: $e")
            }
        }
    }
}
