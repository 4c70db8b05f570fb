package com.tortafen.golfcar.azureIotHub

/**
 * What a cloud-to-device message asks the app to do.
 */
enum class IotSettingAction {
    ACTION_NONE,
    ACTION_REACTION,
    ACTION_NEWVERSION,
    ACTION_NEWVERSION_FORCE_UPDATE,
    ACTION_BLOB_TOKEN,
    ACTION_RENEWTOKEN
}
