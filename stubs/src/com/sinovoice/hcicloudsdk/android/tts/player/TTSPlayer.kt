// Stands in for the Sinovoice hcicloud SDK (vendor jar + native libraries), which no package
// registry serves: a plain replacement with only the members the app calls.
package com.sinovoice.hcicloudsdk.android.tts.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.sinovoice.hcicloudsdk.player.PlayerEvent
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener

/**
 * A TTS player without audio: play() logs the text it would say, is "playing" for about the
 * time speaking it would take, then goes back to idle and reports PLAYER_EVENT_END to the
 * listener on the main looper.
 *
 * playerState: 1 idle, 2 playing, 3 paused.
 */
class TTSPlayer(private val listener: TTSPlayerListener?) {
    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var routeFlag = 0
    private var text = ""

    @Volatile
    var playerState: Int = PLAYER_STATE_IDLE
        private set

    private val endOfSpeech = Runnable {
        playerState = PLAYER_STATE_IDLE
        Log.i(TAG, "end: $text")
        listener?.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_END)
    }

    fun setContext(context: Context) {
        this.context = context
    }

    fun setRouteFlag(routeFlag: Int) {
        this.routeFlag = routeFlag
    }

    fun play(text: String, config: String) {
        if (playerState != PLAYER_STATE_IDLE) {
            Log.w(TAG, "play ignored, state $playerState: $text")
            return
        }
        this.text = text
        playerState = PLAYER_STATE_PLAYING
        Log.i(TAG, "say ($config, route $routeFlag): $text")
        listener?.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_BEGIN)
        handler.postDelayed(endOfSpeech, speakingTime(text))
    }

    fun stop() {
        handler.removeCallbacks(endOfSpeech)
        if (playerState != PLAYER_STATE_IDLE) {
            Log.i(TAG, "stop: $text")
        }
        playerState = PLAYER_STATE_IDLE
    }

    fun pause() {
        if (playerState == PLAYER_STATE_PLAYING) {
            handler.removeCallbacks(endOfSpeech)
            playerState = PLAYER_STATE_PAUSE
            Log.i(TAG, "pause: $text")
        }
    }

    fun resume() {
        if (playerState == PLAYER_STATE_PAUSE) {
            playerState = PLAYER_STATE_PLAYING
            Log.i(TAG, "resume: $text")
            handler.postDelayed(endOfSpeech, speakingTime(text))
        }
    }

    /** About four characters a second. */
    private fun speakingTime(text: String): Long = text.length * 250L

    companion object {
        private const val TAG = "TTSPlayer"
        private const val PLAYER_STATE_IDLE = 1
        private const val PLAYER_STATE_PLAYING = 2
        private const val PLAYER_STATE_PAUSE = 3
    }
}
