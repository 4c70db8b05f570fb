// Stands in for the Sinovoice hcicloud SDK (vendor jar + native libraries), which no package
// registry serves: a plain replacement with only the members the app calls.
package com.sinovoice.hcicloudsdk.player

/**
 * Events a player reports to its TTSPlayerListener.
 */
enum class PlayerEvent {
    PLAYER_EVENT_BEGIN,
    PLAYER_EVENT_END
}
