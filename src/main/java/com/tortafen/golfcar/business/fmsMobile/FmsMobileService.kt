package com.tortafen.golfcar.business.fmsMobile

import io.ktor.client.statement.HttpResponse

interface FmsMobileService {

    /**
     * The raw response leaves status checks and reading the body to the caller.
     */
    suspend fun getIotConnectString(
        hardwareKey: String,
    ): HttpResponse

    /**
     * Relative paths, as in UpstreamService.
     */
    companion object {
        const val getIotConnectString = "api/fms/GetIotConnectString"
    }
}
