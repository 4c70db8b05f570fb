/*
 * Declares suspending calls to an upstream server: the data upload and fence calls return the raw
 * Ktor HttpResponse, while the token and epoch calls return parsed types.
 */
package com.tortafen.golfcar.business.upstream

import io.ktor.client.statement.HttpResponse

interface UpstreamService {

    suspend fun postUpdateCanDataJson(
        token: String,
        deviceId: String,
        jsonString: String,
    ): HttpResponse

    suspend fun postToken(
        userName: String,
        vinTokenPost: VinTokenPost,
    ): VinTokenParse

    suspend fun getEpoch(): EpochParse

    suspend fun getUserFence(
        deviceId: String,
    ): HttpResponse

    /**
     * Relative endpoint paths; only the GetVinToken path ends with a slash.
     */
    companion object {
        const val updateCanDataJson = "api/Upstream/UpdateCanDataJson"
        const val getVinToken = "api/auth/GetVinToken/"
        const val getEpoch = "api/Auth/GetEpoch"
        const val getUserFence = "GetUserFence"
    }
}
