/*
 * Wraps the cloud TTS SDK's player for speaking text. initSDK copies the auth files and starts the
 * system layer and the TTS engine. initPlayer creates the TTSPlayer with the listener below. Calls
 * made before initPlayer do nothing, because the player is still null. When the listener sees an
 * end event, it reports to the caller's onPlaying callback.
 */
package com.tortafen.golfcar.hciTts.model

import android.content.Context
import com.tortafen.golfcar.hciTts.utility.Utils
import com.sinovoice.hcicloudsdk.android.tts.player.TTSPlayer
import com.sinovoice.hcicloudsdk.api.tts.HciCloudTts
import com.sinovoice.hcicloudsdk.common.tts.TtsSynthSyllable
import com.sinovoice.hcicloudsdk.player.PlayerEvent
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener

class HciTtsPlayer {
    private var player: TTSPlayer? = null

    /**
     * Auth files are copied before the system layer and the engine start, and the engine's init
     * code is returned unchanged.
     */
    fun initSDK(context: Context): Int {
        Utils.copyAssetsAuthFiles(context, HciCloudTtsHelper.getAuthPath(context))
        HciCloudSysHelper.getInstance().init(context)
        return HciCloudTts.hciTtsInit(
            HciCloudTtsHelper.getInitConfig(context)
        )
    }

    fun initPlayer(context: Context) {
        player = TTSPlayer(ttsPlayerListener)
        player?.setContext(context)
        player?.setRouteFlag(0)
    }

    /**
     * With no player, this returns a fixed 4 instead of querying.
     */
    fun getPlayerState(): Int {
        return if (player != null) {
            player!!.playerState
        } else {
            4
        }
    }

    fun resume() {
        player?.let { it.resume() }
    }

    fun play(word: String, config: String) {
        player?.let { it.play(word, config) }
    }

    fun play(word: String) {
        val config = HciCloudTtsHelper.getSynthConfig(AccountInfo.getInstance().capKey, "v8/Xiaokun_Common/", TTS_SPEED)

        // An active player in state 2 or 3 is stopped first, and playback starts only if the state
        // then reads idle. With no player, every comparison is false, so nothing happens.
        if (player?.playerState == 2 ||
            player?.playerState == 3) {
            player?.stop()
        }
        if (player?.playerState == PLAYER_STATE_IDLE) {
            player?.play(word, config)
        }
    }

    fun stop() {
        player?.let {
            it.stop()
        }
    }

    fun pause() {
        player?.let {
            it.pause()
        }
    }

    fun release() {
        HciCloudTts.hciTtsRelease()
        HciCloudSysHelper.getInstance().release()
    }

    /**
     * Initialized during construction, so it exists before initPlayer hands it to TTSPlayer; only
     * state changes are handled.
     */
    private val ttsPlayerListener: TTSPlayerListener = object : TTSPlayerListener {
        override fun onPlayerEventProgressChange(
            playerEvent: PlayerEvent?,
            pos: Int,
            start: Int,
            len: Int
        ) {}

        override fun onPlayerEventProgressChange(
            playerEvent: PlayerEvent?,
            pos: Int,
            start: Int,
            syllableString: String?,
            syllable: TtsSynthSyllable?
        ) {}

        override fun onPlayerEventStateChange(playerEvent: PlayerEvent?) {
            // Either end event name triggers onFinish, and a single event can match only one of
            // the two checks.
            if (playerEvent?.name == "PLAYER_EVENT_END") {
                onPlaying?.onFinish()
            }

            if (playerEvent?.name == "END") {
                onPlaying?.onFinish()
            }
        }

        override fun onPlayerEventSeek(playerEvent: PlayerEvent?, offset: Int) {}

        override fun onPlayerEventPlayerError(playerEvent: PlayerEvent?, what: Int) {}
    }

    interface OnPlaying {
        fun onFinish()
    }

    /**
     * If this is left null, finish events are dropped.
     */
    var onPlaying: OnPlaying? = null

    companion object {
        /**
         * Passed as text into the synth config built by play(word).
         */
        const val TTS_SPEED = "5"
        const val PLAYER_STATE_IDLE: Int = 1
    }

}
