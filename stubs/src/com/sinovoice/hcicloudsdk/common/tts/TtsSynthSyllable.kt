// Stands in for the Sinovoice hcicloud SDK (vendor jar + native libraries), which no package
// registry serves: a plain replacement with only the members the app calls.
package com.sinovoice.hcicloudsdk.common.tts

/**
 * One synthesised syllable, passed with progress events. This replacement reports none.
 */
class TtsSynthSyllable
