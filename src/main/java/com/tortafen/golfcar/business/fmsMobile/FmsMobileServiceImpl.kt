/*
 * Sends the GET that fetches the IoT connection string for one hardware key and returns the raw
 * response without checking its status. The URL names the default backend, so a client built by
 * KtorHttpClient redirects it to the configured backend.
 */
package com.tortafen.golfcar.business.fmsMobile

import com.tortafen.golfcar.common.DebugHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.takeFrom

class FmsMobileServiceImpl(private var httpClient: HttpClient) :
    FmsMobileService {
    private val TAG = "FmsMobileServiceImpl"

    override suspend fun getIotConnectString(hardwareKey: String): HttpResponse {
        DebugHelper.debugLog(TAG, "getIotConnectString hardwareKey: $hardwareKey")
        return httpClient.get {
            url {
                takeFrom("https://backend.example/${FmsMobileService.getIotConnectString}")
                // As a query parameter, hardwareKey is encoded by the URL builder.
                parameters.append("hardwareKey", hardwareKey)
            }
        }
    }
}
