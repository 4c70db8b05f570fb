package com.tortafen.golfcar.business

import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.Url
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object KtorHttpClient {

    /** Sends the requests that name the default backend to the one SettingManager.getBackendUrl gives. */
    private val backendUrl = createClientPlugin("BackendUrl") {
        onRequest { request, _ ->
            val default = Url(SettingManager.DEFAULT_BACKEND_URL)
            val backend = Url(SettingManager.getBackendUrl(MyApplication.appContext))
            if (request.url.host == default.host && backend != default) {
                request.url.protocol = backend.protocol
                request.url.host = backend.host
                request.url.port = backend.port
            }
        }
    }

    /**
     * One client for every service. Non-2xx responses are returned, not thrown, so callers check
     * the status themselves.
     */
    fun httpClient(appViewModel: AppViewModel): HttpClient {
        return HttpClient(OkHttp) {
            expectSuccess = false
            install(ContentNegotiation) {
                json(Json {
                    isLenient = true
                    ignoreUnknownKeys = true
                })
            }
            install(backendUrl)
        }
    }
}
