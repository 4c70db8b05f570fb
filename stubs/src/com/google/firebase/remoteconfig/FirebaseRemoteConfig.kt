// Stands in for Firebase Remote Config (com.google.firebase:firebase-config), which is not on
// Maven Central: only what the app calls. The values come from the app's backend instead of
// Firebase: GET <backend>/api/RemoteConfig returns a JSON object of key -> string value.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class FirebaseRemoteConfig private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "RemoteConfigFetch").apply { isDaemon = true }
    }

    @Volatile
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    // Read and written on the main thread only.
    private var activatedValues: Map<String, String> = emptyMap()
    private var lastFetchTimeMillis = 0L

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        val task = Task<Void?>()
        mainHandler.post { task.setResult(null) }
        return task
    }

    /**
     * Fetches the values on a background thread and activates them. The task completes on the
     * main looper: true when new values were activated, false when the last successful fetch is
     * younger than minimumFetchIntervalInSeconds (the values in use stay). A failed request
     * fails the task.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val task = Task<Boolean>()
        val intervalMillis = settings.minimumFetchIntervalInSeconds * 1000
        mainHandler.post {
            if (lastFetchTimeMillis != 0L && System.currentTimeMillis() - lastFetchTimeMillis < intervalMillis) {
                task.setResult(false)
                return@post
            }
            executor.execute {
                val fetched = try {
                    fetchValues()
                } catch (e: Exception) {
                    mainHandler.post { task.setException(e) }
                    return@execute
                }
                mainHandler.post {
                    activatedValues = fetched
                    lastFetchTimeMillis = System.currentTimeMillis()
                    task.setResult(true)
                }
            }
        }
        return task
    }

    /** The activated value of key, "" when there is none. */
    fun getString(key: String): String {
        return activatedValues[key] ?: DEFAULT_VALUE_FOR_STRING
    }

    private fun fetchValues(): Map<String, String> {
        val connection = URL("${backendBaseUrl()}/api/RemoteConfig").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            if (code !in 200..299) {
                throw FirebaseRemoteConfigException("Remote config fetch failed: HTTP $code")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            val values = HashMap<String, String>()
            json.keys().forEach { key -> values[key] = json.get(key).toString() }
            return values
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_VALUE_FOR_STRING = ""

        /**
         * The backend the values are read from: the system property BACKEND_URL_PROPERTY when
         * set, else DEFAULT_BACKEND_URL.
         */
        const val BACKEND_URL_PROPERTY = "golfcar.backend.url"
        const val DEFAULT_BACKEND_URL = "https://backend.example"
        private const val TIMEOUT_MILLIS = 10_000

        private fun backendBaseUrl(): String =
            System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL)!!.trimEnd('/')

        private val remoteConfig by lazy { FirebaseRemoteConfig() }

        fun getInstance(): FirebaseRemoteConfig = remoteConfig
    }
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
