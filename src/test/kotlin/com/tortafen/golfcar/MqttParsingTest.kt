/*
 * Unit checks of MyMqttService.onReceive without a broker. Each call hands a topic and JSON text
 * straight to the service, and the assertions read the values on SharedViewModel and AppViewModel
 * that the screens observe. Valid messages merge into the current state field by field. Malformed
 * ones change nothing and leave an "Error parsing" line in the MQTT log files.
 */
package com.tortafen.golfcar

import com.tortafen.golfcar.data.DestinationInfo
import com.tortafen.golfcar.data.DeviceHealth
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.PositionInfo
import com.tortafen.golfcar.data.VehicleState
import com.tortafen.golfcar.mqtt.MyMqttService
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** MyMqttService.onReceive: the cart's messages parsed into the state the screens show. */
@RunWith(RobolectricTestRunner::class)
class MqttParsingTest {
    private lateinit var service: MyMqttService
    private lateinit var shared: SharedViewModel
    private lateinit var app: AppViewModel

    @Before
    fun setUp() {
        app = GlobalContext.get().get()
        MyApplication.appViewModel = app // MainActivity sets it in the app
        shared = GlobalContext.get().get()
        // Robolectric builds the service and runs its onCreate, so onReceive can be called
        // directly with no start command.
        service = Robolectric.buildService(MyMqttService::class.java).create().get()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun topicsUpdateSharedState() {
        service.onReceive(
            "/vehicle/state", """{"drive_mode":1,"acc_pedal":10,"speed":12.5,"gear":3,"brake_press":0.5,"steering":1.5,
            "auto_botton":0,"id":7,"estop_botton":0,"error_code":0,"power_percent":80,"switch_driving":true}"""
        )
        // The eleventh constructor argument has no key in the message and stays null.
        val full = VehicleState(1, 10, 12.5, 3, 0.5, 1.5, 0, 7, 0, 0, null, 80, true)
        assertEquals(full, shared.vehicleState.value)
        // Fields a message leaves out keep their values.
        service.onReceive("/vehicle/state", """{"speed":3.0,"estop_botton":1,"switch_driving":false}""")
        // The second message changes three fields, and the other ten keep the values of the first.
        assertEquals(full.copy(speed = 3.0, estopButton = 1, switchDriving = false), shared.vehicleState.value)
        // power_percent also feeds deviceHealthState: after a reading of 80, the battery flag
        // reads 1.
        assertEquals(1.toShort(), shared.deviceHealthState.value.deviceBattery) // from power_percent

        service.onReceive(
            "/vehicle/health",
            """{"lidar":1,"camera":0,"radar":1,"deviceTire":1,"deviceBattery":0,"device5G":1,"deviceCarlock":0}"""
        )
        // Arguments follow the message's key order. Its deviceBattery 0 replaces the 1 derived
        // from power_percent, so the later message wins.
        assertEquals(DeviceHealth(1, 0, 1, 1, 0, 1, 0), shared.deviceHealthState.value)
        service.onReceive("/vehicle/health", """{"radar":0}""")
        // A partial health message changes only radar, just as partial vehicle-state messages
        // change only their own fields.
        assertEquals(DeviceHealth(1, 0, 0, 1, 0, 1, 0), shared.deviceHealthState.value)

        service.onReceive("/gnss_data", """{"latitude":24.81,"longitude":121.0,"heading":90.0,"vel":2.5,"pos_qual":4}""")
        assertEquals(GnssData(24.81, 121.0, 90.0, 2.5, 4), shared.gnssState.value)
        // One fix updates two values: the full GnssData, and latitude, longitude and heading as
        // PositionInfo.
        assertEquals(PositionInfo(24.81, 121.0, 90.0), shared.positionInfo.value)

        service.onReceive("/planning/state", """{"left_distance":35.5,"remaining_time":12.0,"arrived":false}""")
        assertEquals(DestinationInfo(35.5, 12.0, false), shared.planningState.value)

        service.onReceive("/planning_result", """{"successful":false}""")
        // A failed plan resets all three planning fields to null and puts hint_planning_fail in
        // the top alert bar.
        assertEquals(DestinationInfo(null, null, null), shared.planningState.value)
        assertEquals(MyApplication.appContext.getString(R.string.hint_planning_fail), app.state.value.topAlertBarMsg)
    }

    @Test
    fun malformedMessagesAreLoggedAndChangeNothing() {
        service.onReceive("/vehicle/state", """{"speed":4.0,"power_percent":50}""")
        service.onReceive("/gnss_data", """{"latitude":24.81,"longitude":121.0}""")
        service.onReceive("/planning/state", """{"left_distance":35.5}""")
        // The valid partial messages above first set non-default values. An unchanged snapshot
        // therefore shows the bad messages were ignored, not merely that nothing was ever set.
        val before = listOf(shared.vehicleState.value, shared.gnssState.value, shared.planningState.value, shared.deviceHealthState.value)

        service.onReceive("/vehicle/state", """{"speed":"fast"""")
        service.onReceive("/gnss_data", "not json")
        service.onReceive("/planning/state", """{"arrived":[true]}""")
        service.onReceive("/vehicle/health", "")
        // One bad message per topic: a wrong value type, non-JSON text, an array where a boolean
        // belongs, empty text, and a bare array.
        service.onReceive("/planning_result", "[1,2]")

        assertEquals(before, listOf(shared.vehicleState.value, shared.gnssState.value, shared.planningState.value, shared.deviceHealthState.value))
        val logs = File(MyApplication.appContext.getExternalFilesDir(null), "golfCar/Upload/logs")
        val errors = listOf("Vehicle State", "GNSS Data", "Planning State", "Device Health", "Planning Result")
        // Retried through waitFor until all five "Error parsing" labels appear across the
        // MQTT_LOG_ files. A missing directory yields null, which counts as not yet.
        assertTrue(waitFor { logs.listFiles()?.filter { it.name.startsWith("MQTT_LOG_") }?.joinToString { it.readText() }
            .let { text -> text != null && errors.all { "Error parsing $it" in text } } })
    }
}
