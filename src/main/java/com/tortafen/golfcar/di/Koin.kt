/*
 * Builds the Koin module for the app's object graph: one shared lenient Json, one Ktor HttpClient
 * configured with the AppViewModel singleton, then services, repositories and view models whose
 * constructor arguments Koin resolves by type through get(). Single entries are created once and
 * reused; factory entries yield a new view model per request.
 */
package com.tortafen.golfcar.di

import android.app.Application
import com.tortafen.golfcar.business.FmsMobileViewModel
import com.tortafen.golfcar.business.KtorHttpClient
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.business.fmsMobile.FmsMobileService
import com.tortafen.golfcar.business.fmsMobile.FmsMobileServiceImpl
import com.tortafen.golfcar.business.repository.FmsMobileRepository
import com.tortafen.golfcar.business.repository.UpstreamRepository
import com.tortafen.golfcar.business.upstream.UpstreamService
import com.tortafen.golfcar.business.upstream.UpstreamServiceImpl
import com.tortafen.golfcar.presentation.component.WebViewViewModel
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.FileViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import org.koin.dsl.module

fun appModule() = module {
    single {
        Json {
            // Lenient parsing plus ignoring unknown keys lets decoding tolerate loosely formatted
            // or extra fields instead of throwing.
            isLenient = true
            ignoreUnknownKeys = true
        }
    }

    single<HttpClient> {
        // Resolves the AppViewModel single declared below; Koin resolves lazily, so declaration
        // order doesn't matter.
        KtorHttpClient.httpClient(get<AppViewModel>())
    }

    // service 由於只會需要一個 instance, 因此使用 single
    single<UpstreamService> { UpstreamServiceImpl(get()) }
    single<FmsMobileService> { FmsMobileServiceImpl(get()) }

    // repository
    single { UpstreamRepository(get()) }
    single { FmsMobileRepository(get()) }

    // viewModel
    factory { UpstreamViewModel(get(), get(), get()) }
    factory { FmsMobileViewModel(get()) }

    single { SharedViewModel() }

    single { AppViewModel() }

    single { FileViewModel() }

    // Resolution fails unless an Application is registered in the container.
    single { WebViewViewModel(get<Application>()) }
}
