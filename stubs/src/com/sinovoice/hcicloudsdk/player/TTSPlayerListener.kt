// Stands in for the Sinovoice hcicloud SDK (vendor jar + native libraries), which no package
// registry serves: a plain replacement with only the members the app calls.
package com.sinovoice.hcicloudsdk.player

import com.sinovoice.hcicloudsdk.common.tts.TtsSynthSyllable

interface TTSPlayerListener {
    fun onPlayerEventProgressChange(playerEvent: PlayerEvent?, pos: Int, start: Int, len: Int)

    fun onPlayerEventProgressChange(
        playerEvent: PlayerEvent?,
        pos: Int,
        start: Int,
        syllableString: String?,
        syllable: TtsSynthSyllable?
    )

    fun onPlayerEventStateChange(playerEvent: PlayerEvent?)

    fun onPlayerEventSeek(playerEvent: PlayerEvent?, offset: Int)

    fun onPlayerEventPlayerError(playerEvent: PlayerEvent?, what: Int)
}
