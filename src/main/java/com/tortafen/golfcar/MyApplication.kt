/*
 * Keeps the application context in the companion and starts Koin with appModule when the process
 * starts. Code elsewhere reads appContext, so onCreate must have run first.
 */
package com.tortafen.golfcar

import android.app.Application
import android.content.Context
import com.tortafen.golfcar.di.appModule
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before startKoin, so anything run there can read appContext.
        context = applicationContext
        startKoin {
            androidContext(this@MyApplication)
            modules(appModule())
        }
    }

    companion object {
        private lateinit var context: Context

        val appContext: Context get() = context

        lateinit var appViewModel: AppViewModel
    }
}
