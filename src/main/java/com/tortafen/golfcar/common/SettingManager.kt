/*
 * Reads and writes the app's settings in one private preferences file, one key per setting. When a
 * key is missing, each getter gives its own default: an empty car name and password,
 * DEFAULT_ADMIN_PASSWORD, hostIp, DEFAULT_BACKEND_URL, false for the login and web platform flags,
 * and true for Chinese and voice hints. Setters save with apply; factoryReset clears with commit.
 */
package com.tortafen.golfcar.common

import android.content.Context
import android.content.SharedPreferences
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.data.hostIp

/** The app's settings, kept in SharedPreferences. */
object SettingManager {
    /**
     * Renaming this file makes prefs open a new, empty file, so every stored setting falls back to
     * its default.
     */
    private const val PREFS_NAME = "golf_car_settings"
    private const val KEY_CAR_NAME = "car_name"
    private const val KEY_CAR_PASSWORD = "car_password"
    private const val KEY_ADMIN_PASSWORD = "admin_password"
    private const val KEY_MQTT_IP = "mqtt_ip"
    private const val KEY_LOGIN_NEEDED = "login_needed"
    private const val KEY_WEB_PLATFORM_SUPPORTED = "web_platform_supported"
    private const val KEY_LANGUAGE_CHINESE = "language_chinese"
    private const val KEY_VOICE_HINT = "voice_hint"
    private const val KEY_LOGIN_STATUS = "login_status"
    private const val KEY_BACKEND_URL = "backend_url"

    /** The backend the code's services name; getBackendUrl can point them at another one. */
    const val DEFAULT_BACKEND_URL = "https://backend.example"

    /** The engineering-mode password until one is set there. */
    const val DEFAULT_ADMIN_PASSWORD = "admin1234"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * getString is declared nullable, so the elvis keeps the result non-null; the default passed
     * in already covers a missing key.
     */
    private fun getString(context: Context, key: String, default: String) =
        prefs(context).getString(key, default) ?: default

    /**
     * apply writes to disk in the background, so the new value can be read at once, but a crash
     * right after may lose it.
     */
    private fun putString(context: Context, key: String, value: String) =
        prefs(context).edit().putString(key, value).apply()

    private fun putBoolean(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun getCarName(context: Context): String = getString(context, KEY_CAR_NAME, "")
    fun setCarName(context: Context, name: String) = putString(context, KEY_CAR_NAME, name)

    fun getCarPassword(context: Context): String = getString(context, KEY_CAR_PASSWORD, "")
    fun setCarPassword(context: Context, password: String) = putString(context, KEY_CAR_PASSWORD, password)

    fun getAdminPassword(context: Context): String = getString(context, KEY_ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD)
    fun setAdminPassword(context: Context, password: String) = putString(context, KEY_ADMIN_PASSWORD, password)

    /**
     * Until an IP is saved, this follows hostIp, so changing that constant changes the default for
     * any install that never saved one.
     */
    fun getMqttIp(context: Context): String = getString(context, KEY_MQTT_IP, hostIp)
    fun setMqttIp(context: Context, ip: String) = putString(context, KEY_MQTT_IP, ip)

    fun getLoginNeeded(context: Context): Boolean = prefs(context).getBoolean(KEY_LOGIN_NEEDED, false)
    fun setLoginNeeded(context: Context, needed: Boolean) = putBoolean(context, KEY_LOGIN_NEEDED, needed)

    fun getWebPlatformSupported(context: Context): Boolean = prefs(context).getBoolean(KEY_WEB_PLATFORM_SUPPORTED, false)
    fun setWebPlatformSupported(context: Context, supported: Boolean) =
        putBoolean(context, KEY_WEB_PLATFORM_SUPPORTED, supported)

    fun getLanguageChinese(context: Context): Boolean = prefs(context).getBoolean(KEY_LANGUAGE_CHINESE, true)
    fun setLanguageChinese(context: Context, chinese: Boolean) = putBoolean(context, KEY_LANGUAGE_CHINESE, chinese)

    fun getVoiceHintOnOFF(context: Context): Boolean = prefs(context).getBoolean(KEY_VOICE_HINT, true)
    fun setVoiceHintOnOFF(context: Context, on: Boolean) = putBoolean(context, KEY_VOICE_HINT, on)

    /**
     * KtorHttpClient reads this on each request, so a new URL takes effect on the next call
     * without rebuilding the client.
     */
    fun getBackendUrl(context: Context): String = getString(context, KEY_BACKEND_URL, DEFAULT_BACKEND_URL)
    fun setBackendUrl(context: Context, url: String) = putString(context, KEY_BACKEND_URL, url)

    fun setLoginStatus(context: Context, login: Boolean) = putBoolean(context, KEY_LOGIN_STATUS, login)

    /** Clears every setting: the car name becomes empty, so the app opens Init again. */
    fun factoryReset() {
        // commit blocks until the file is written, so the cleared state is on disk before the
        // caller continues. It uses appContext, so MyApplication.onCreate must have run.
        prefs(MyApplication.appContext).edit().clear().commit()
    }
}
