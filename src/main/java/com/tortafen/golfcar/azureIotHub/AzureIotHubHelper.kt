/*
 * Sits in front of AzureIotHubManager, passing on client start, close and callback registration.
 * Outgoing messages are built by serializing an IotData record to JSON. Incoming JSON settings are
 * parsed into an IotSettingAction, and along the way the last version string and blob SAS URI are
 * stored in fields that the getters read back.
 */
package com.tortafen.golfcar.azureIotHub

import android.content.Context
import com.google.gson.Gson
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.common.DebugHelper.debugLog
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.IotData
import com.microsoft.azure.sdk.iot.device.DeviceClient

object AzureIotHubHelper {
    private val TAG = javaClass.simpleName

    /**
     * Set only by checkData when a blob-token message carries a non-null sasuri.
     */
    var mBlobSasUri: String? = null

    val SEND_DATA_TYPE_SETTING = "setting"
    val SEND_DATA_TYPE_APPVERSION = "appVersion"
    val SEND_DATA_TYPE_BLOB_TOKEN = "blobsas"

    /**
     * Written only through setLastUpdateStatus.
     */
    var mLastUpdateStatus = ""
    var mLastVersionCode = ""
    var mVponMqttConnected = false

    fun initAzureIotHubDeviceClient(conStr: String) {
        try {
            debugLog(TAG, "initAzureIotHubDeviceClient")
            // The manager catches its own open failures. The DeviceClient constructor, however,
            // runs outside that try, so a rejected connection string lands in this catch.
            AzureIotHubManager.initAzureIotClient(conStr)
        } catch (ex: Exception) {
            println("Exception while opening IoTHub connection")
            ex.printStackTrace()
            closeCurrentDeviceClient()

        }
    }

    private fun sendMsgToAzureIotHub(msg: String) {
        // With no open client the message is dropped.
        if (AzureIotHubManager.getDeviceClient() != null) {
            AzureIotHubManager.sendMessage(msg)
        }
    }

    fun getDeviceClient(): DeviceClient? {
        return AzureIotHubManager.getDeviceClient()
    }

    fun closeCurrentDeviceClient() {
        AzureIotHubManager.closeCurrentClient()

    }

    fun setCallBack(cb: IotCallback) {
        AzureIotHubManager.setCallback(cb)
    }

    ////////////// Json format ///////////////////////
    fun sendDataToIotHub(sendDataType: String) {
        // A null hardware id is sent as an empty string.
        val iotData = IotData(
            Utility.getCurTime(),
            Utility.getHardwareId(MyApplication.appContext) ?: "",
            sendDataType,
            "com.tortafen.golfcar"
        )

        if (sendDataType == SEND_DATA_TYPE_APPVERSION) {
        } else if (sendDataType == SEND_DATA_TYPE_BLOB_TOKEN) {
        }

        val gson = Gson()
        val msg = gson.toJson(iotData)
        sendMsgToAzureIotHub(msg)
    }


    /**
     * Synchronized so concurrent callers do not interleave their writes to mLastVersionCode and
     * mBlobSasUri.
     */
    @Synchronized
    fun checkData(context: Context, strSetting: String): IotSettingAction {
        val gson = Gson()
        // Gson returns null for empty input, which falls through to ACTION_NONE. Malformed JSON
        // throws JsonSyntaxException to the caller.
        val iotData = gson.fromJson(strSetting, IotData::class.java)

        if (iotData?.pk == "reaction") {
            return IotSettingAction.ACTION_REACTION
        } else if (iotData?.pk == "appVersion") {
            //check app version
            mLastVersionCode = iotData?.appVersion ?: ""
            try {
                // For example, appVersion "7" gives ACTION_NEWVERSION, or the forced variant when
                // isForceUpdate is true. "abc" throws NumberFormatException and a null value
                // throws NullPointerException; both are caught and give ACTION_NONE. The raw
                // string was already stored above either way.
                val upVerCode = iotData?.appVersion!!.toInt()
                if (4 < upVerCode) {
                    if (iotData?.isForceUpdate == true) {
                        return IotSettingAction.ACTION_NEWVERSION_FORCE_UPDATE
                    } else {
                        return IotSettingAction.ACTION_NEWVERSION
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return IotSettingAction.ACTION_NONE

        } else if (iotData?.pk == SEND_DATA_TYPE_BLOB_TOKEN) {
            try {
                // Returns ACTION_BLOB_TOKEN only after the URI has been cached; a message without
                // sasuri leaves the previous value in place.
                if (iotData.sasuri != null) {
                    mBlobSasUri = iotData.sasuri
                    return IotSettingAction.ACTION_BLOB_TOKEN
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return IotSettingAction.ACTION_NONE
        }
        return IotSettingAction.ACTION_NONE
    }

    fun setLastUpdateStatus(msg: String) {
        mLastUpdateStatus = msg
    }

    fun getLastVersion(): String {
        return mLastVersionCode
    }

    fun getBlobSasUri(): String? {
        return mBlobSasUri
    }

}
