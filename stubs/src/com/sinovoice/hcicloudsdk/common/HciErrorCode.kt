// Stands in for the Sinovoice hcicloud SDK (vendor jar + native libraries), which no package
// registry serves: a plain replacement with only the members the app calls.
package com.sinovoice.hcicloudsdk.common

object HciErrorCode {
    const val HCI_ERR_NONE = 0
}
