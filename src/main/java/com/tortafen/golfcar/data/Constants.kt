/*
 * Shared settings: broker connection values, topic paths, service actions, notification IDs and
 * channels, vehicle state codes, map zoom bounds, file names and asset locations.
 */
package com.tortafen.golfcar.data

/**
 * Both the host and the port are stored as strings, not numbers.
 */
const val hostIp = "10.10.150.152"
const val port = "1883"
/**
 * Each topic is a path that begins with a slash.
 */
const val MQTT_SubTopic_Vehicle_State    = "/vehicle/state"
const val MQTT_SubTopic_Vehicle_Health  = "/vehicle/health"
const val MQTT_SubTopic_Planning_State  = "/planning/state"
const val MQTT_SubTopic_FROM_APP = "/from_app"
const val MQTT_SubTopic_Planning_Result  = "/planning_result"
const val MQTT_SubTopic_GNSS_Data  = "/gnss_data"
const val MQTT_SubTopic_Objects_Detection  = "/objects/detection"
const val MQTT_PubTopic_Next_Station  = "/reserve_station"
const val MQTT_PubTopic_Start  = "/start"
const val MQTT_PubTopic_Limited_Speed  = "/limited_speed"
const val MQTT_PubTopic_CollectionMap = "/data_collection_button"

const val ACTION_START_SERVICE               = "ACTION_START_OR_RESUME_SERVICE"
/**
 * The two notification IDs differ (101 and 100), so posting one does not replace the other.
 */
const val KW_SERVICE_NOTIFICATION_ID         = 101
const val KW_SERVICE_NOTIFICATION_CHANNEL_ID = "kw_service_channel_id"
const val KW_SERVICE_NOTIFICATION_CHANNEL_NAME = "kw_service_channel_name"
const val MQTT_NOTIFICATION_ID               = 100
const val MQTT_NOTIFICATION_CHANNEL_ID       = "mqtt_channel_id"
const val MQTT_NOTIFICATION_CHANNEL_NAME     = "mqtt_channel"
const val ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE"
const val ACTION_NEW_PLAN_COMMAND = "ACTION_NEW_PLAN_COMMAND"

/**
 * The vehicle state codes are distinct integers from 0 to 5, so each value maps to exactly one
 * state.
 */
const val VehicleStateReady = 0
const val VehicleStateAutoDriving = 1
const val VehicleStateNotReady = 2
const val VehicleStateError = 3
const val VehicleStateManualDriving = 4
const val VehicleStatePreparing = 5

/**
 * The default zoom of 14.2 and the navigation zoom of 22.0 both lie inside the range from 10.0 to
 * 24.0.
 */
const val WebViewZoomLevelDefault = 14.2
const val WebViewZoomLevelNavi = 22.0
const val WebViewZoomLevelMax = 24.0
const val WebViewZoomLevelMin = 10.0

val ROUTE_FILE_NAME = "LocalRouteInfo.json"
val FENCE_FILE_NAME = "FenceInfo.json"
/**
 * This list holds both file names in route-then-fence order.
 */
val UpdateFilesFromUSB = listOf(ROUTE_FILE_NAME, FENCE_FILE_NAME)
const val MAX_INPUT_PASSWORD_LENGTH = 10

/**
 * Both URIs point into the app's bundled assets.
 */
const val MAP_URL = "file:///android_asset/browser/index.html"
const val LOCAL_PIC_PATH = "file:///android_asset/base_screen.png"
