package com.tortafen.golfcar

import android.content.Context
import com.tortafen.golfcar.hciTts.model.HciTtsPlayer

/**
 * The app's single TTS entry point. init runs the SDK inits and then
 * creates the player; it returns the SDK result code, 0 on success.
 */
object HciTtsHelper {
    private val player = HciTtsPlayer()

    fun init(context: Context): Int {
        val appContext = context.applicationContext
        val errCode = player.initSDK(appContext)
        // Without an initialised SDK there is no player, so play() does nothing.
        if (errCode == 0) {
            player.initPlayer(appContext)
        }
        return errCode
    }

    fun play(message: String) {
        player.play(message)
    }

    fun release() {
        player.stop()
        player.release()
    }
}
