package com.tortafen.golfcar.business

import com.tortafen.golfcar.presentation.view_model.AppViewModel
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object KtorHttpClient {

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
        }
    }
}
