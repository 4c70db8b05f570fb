/*
 * End-to-end jobs run against a live broker. AppHost starts the app; each test plays the cart by
 * publishing JSON on the cart's topics, then pumps until the screen, the broker or a log shows the
 * expected effect. What the app publishes reaches published as "topic payload" strings through the
 * Paho callback. What it speaks and asks to send is counted from the TTSPlayer and SharedViewModel
 * ShadowLog tags. setUp connects and subscribes the cart before any test starts the app, so no
 * early publish is missed. tearDown stops the app's MQTT service before closing the cart and Koin.
 */
package com.tortafen.golfcar

import android.content.Intent
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.mqtt.MyMqttService
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import com.tortafen.golfcar.route.RouteHelper
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The MQTT jobs as the app runs them: MainActivity (through AppHost) starts MyMqttService, which
 * connects to the mosquitto on 127.0.0.1:1883 (the tests fail without it). The cart is a Paho
 * client on the same broker: it publishes what the cart sends and records what the app publishes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class MqttJobsTest {
    private val host = AppHost()
    /**
     * A unique client id per test matters because a broker drops an existing connection when
     * another client connects with the same id.
     */
    private val cart = MqttClient("tcp://127.0.0.1:1883", "cart_${System.nanoTime()}", MemoryPersistence())
    /**
     * Written on Paho's callback thread while the test thread counts it, hence a concurrent queue.
     * Nothing is removed, so counts include earlier steps of the same test.
     */
    private val published = ConcurrentLinkedQueue<String>()

    @Before
    fun setUp() {
        cart.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {}
            override fun messageArrived(topic: String, message: MqttMessage) {
                published += "$topic ${String(message.payload)}"
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        cart.connect()
        // The topics the app publishes to, plus /mqtt_jobs_test for job6. Anything else on the
        // broker is not recorded.
        cart.subscribe(arrayOf("/reserve_station", "/start", "/limited_speed", "/mqtt_jobs_test"))
        // Clears any navigation stop list left in RouteHelper, so each job starts with no stops
        // generated.
        RouteHelper.clearNavigationStopList()
        // Stored before any test calls host.start, so the service's first connection goes to the
        // local broker. job1 changes it later.
        SettingManager.setMqttIp(host.app, "127.0.0.1")
    }

    @After
    fun tearDown() {
        // Stops the app's client as MainActivity.onDestroy would, so it leaves no connection behind.
        host.services.filterIsInstance<MyMqttService>().forEach {
            it.onStartCommand(Intent(host.app, MyMqttService::class.java).setAction("ACTION_STOP_SERVICE"), 0, 99)
        }
        // Paho's disconnect throws when the client is not connected, for example after a failed
        // connect in setUp.
        if (cart.isConnected) cart.disconnect()
        cart.close()
        stopKoin()
    }

    @Test
    fun job1_connectsSubscribesShowsLossReconnectsAndFollowsTheIp() {
        startAtHome()
        val topics = listOf("/gnss_data", "/vehicle/state", "/vehicle/health", "/objects/detection", "/planning/state", "/planning_result")
        topics.forEach { pub(it, "{}") }
        // A topic counts as received once the MQTT_LOG files under Upload/logs contain "Topic:
        // <name>," for it. All six must appear.
        assertTrue("not all six topics received", host.pumpUntil { mqttLog().let { log -> topics.all { "Topic: $it," in log } } })

        // A second broker on another loopback address, to stop and restart without touching 127.0.0.1.
        var broker = startBroker()
        try {
            // Points the app at the second broker. The retained message below can only show 44% if
            // the app subscribed there.
            get<AppViewModel>().onTriggerAppEvent(AppEvent.changeMqttIpEvent(OTHER_IP))
            // Retained, so the app gets it whenever it has subscribed there.
            MqttClient("tcp://$OTHER_IP:1883", "cart2_${System.nanoTime()}", MemoryPersistence()).apply {
                connect(); publish("/vehicle/state", """{"power_percent":44}""".toByteArray(), 0, true); disconnect(); close()
            }
            waitShows("44%")
            pub("/vehicle/state", """{"power_percent":55}""")
            host.pump(1000)
            assertTrue("still listening on 127.0.0.1", shows("44%"))

            // waitFor lets the broker process end before the app is expected to show it is
            // connecting again.
            broker.destroy(); broker.waitFor()
            waitShows(CONNECTING)
            // The new broker keeps no persistence, so the retained 44% is gone and only the
            // reconnection is checked, with 20 s allowed for it.
            broker = startBroker()
            waitShows(NOT_READY, 20_000)
        } finally {
            // destroy acts on whichever broker is current, the restarted one included, even after
            // a failed assertion.
            broker.destroy(); broker.waitFor()
        }
    }

    @Test
    fun job2_cartMessagesChangeTheScreensAndAMalformedOneChangesNothing() {
        startAtHome()
        // drive_mode 4 with speed 0 is shown as Ready. Jobs that need a ready cart begin with the
        // same pair.
        pub("/vehicle/state", """{"drive_mode":4,"speed":0,"power_percent":61}""")
        waitShows("61%"); waitShows("Ready")
        // Cut off mid-object. The parse error is logged under MyMqttService, and 61% stays on
        // screen, so a bad message does not reset earlier fields.
        pub("/vehicle/state", """{"power_percent":12,""")
        assertTrue(host.pumpUntil { ShadowLog.getLogsForTag("MyMqttService").any { it.msg.startsWith("Error parsing Vehicle State") } })
        host.pump(300)
        assertTrue(shows("61%") && !shows("12%"))

        // radar 7 shows the same label as 1, camera 0 shows the other one, and deviceCarlock 0
        // shows 已鎖定. The device status screen lists modules in its own order, not the message's.
        pub("/vehicle/health", """{"lidar":1,"camera":0,"radar":7,"deviceTire":1,"deviceBattery":1,"device5G":1,"deviceCarlock":0}""")
        host.pump(300)
        host.click("Settings"); host.pump(500)
        host.click("Device status")
        waitText("Radar | 正常 | LiDAR | 正常 | Surround camera | 異常 | Battery module | 正常 | Tire pressure sensor | 正常 | Car lock | 已鎖定")
        // With pos_qual 0 the GPS row shows 未定位, whatever the coordinates.
        pub("/gnss_data", """{"latitude":24.81,"longitude":121.05,"heading":10,"vel":0,"pos_qual":0}""")
        waitText("GPS | 未定位")

        // Any screen goes to Driving while the cart moves.
        pub("/vehicle/state", """{"speed":9}""")
        // The message carries only speed, so drive_mode stays 4 from earlier. A speed of 9 is
        // still enough to show Manual driving.
        waitShows("9 km/h"); waitShows("Manual driving")
    }

    @Test
    fun job3_aTripFromStartToArrivalThenTheNextStopAndAFailedPlan() {
        startAtHome()
        pub("/vehicle/state", """{"drive_mode":4,"speed":0}""")
        chooseRoute()
        host.click("Start")
        // Pressing Start reserves the route's first stop. The wait needs this message at least
        // twice on the broker, and the voice line is spoken once.
        waitPublished("/reserve_station {\"next_station\":\"H1A_T1\"}", 2, 8_000)
        assertEquals(1, spoken("準備前往 H1A_T1"))
        waitShows("Preparing…")

        // drive_mode 1 while a stop is reserved brings up the Next stop row.
        pub("/vehicle/state", """{"drive_mode":1}""")
        waitText("Next stop | H1A_T1")
        // A successful plan shows and speaks the ready alert once. /start follows only after a
        // delay, which the 8 s wait covers, and must also appear in this app's log as sendGoCmd.
        pub("/planning_result", """{"successful":true}""")
        waitShows(READY_TO_START)
        assertEquals(1, spoken(READY_TO_START))
        waitPublished("/start {\"data\":true}", 1, 8_000, "sendGoCmd")

        pub("/vehicle/state", """{"speed":12}""")
        // 30.5 m is shown as 30 公尺, with the fractional metres dropped.
        pub("/planning/state", """{"left_distance":30.5,"remaining_time":20,"arrived":false}""")
        waitShows("30 公尺"); waitShows("12 km/h")
        val soon = "Approaching H1A_T1 - we will arrive in a moment."
        // At 8 m and 2 s left the approaching alert appears. At 5 m it stays on screen but is not
        // spoken again, so the count remains 1.
        pub("/planning/state", """{"left_distance":8,"remaining_time":2,"arrived":false}""")
        waitShows(soon)
        pub("/planning/state", """{"left_distance":5,"remaining_time":1,"arrived":false}""")
        waitShows("5 公尺")
        assertEquals(1, spoken(soon))
        pub("/vehicle/state", """{"drive_mode":4,"speed":0}""")
        pub("/planning/state", """{"left_distance":0,"remaining_time":0,"arrived":true}""")
        waitShows("Arrived at H1A_T1 - please mind your step when getting off.")
        assertEquals(1, spoken("Arrived at H1A_T1 - please mind your step when getting off."))

        // Back at Home, the next Start reserves H1A_T2, the stop after the one just reached.
        host.click("Home"); host.pump(500)
        host.click("Start")
        waitPublished("/reserve_station {\"next_station\":\"H1A_T2\"}", 1, 8_000)
        pub("/planning_result", """{"successful":false}""")
        waitShows("Route planning failed, please try again")
        assertEquals(1, spoken("Route planning failed, please try again"))

        // With voice hints off an alert is shown but not spoken.
        host.click("Settings"); host.pump(500)
        host.toggle(0); host.pump(300)
        pub("/planning_result", """{"successful":true}""")
        waitShows(READY_TO_START)
        // Still 1 from the first leg: the ready alert was shown again, but with voice hints off it
        // was not spoken.
        assertEquals(1, spoken(READY_TO_START))
    }

    @Test
    fun job4_aFixInsideAFenceAlertsOnceAndLimitsTheSpeedUntilReleased() {
        startAtHome()
        val pond = "Water hazard ahead, please keep clear of the pond"
        // Two fixes inside the speed-8 fence, a second apart. Each one sends limit 8 (published
        // and logged twice), but the alert is spoken once.
        pub("/gnss_data", INSIDE_POND); host.pump(1000)
        pub("/gnss_data", INSIDE_POND)
        waitPublished("/limited_speed {\"limited_speed\":8}", 2, 5_000, "sendLimitedSpeed: (8)")
        assertEquals(1, spoken(pond))

        // Other apps on the broker may answer these fixes too: what this app does is read from its log.
        pub("/gnss_data", OUTSIDE); host.pump(1500)
        // limits() with no speed counts every limit request, so a fix outside any fence sends
        // none.
        assertEquals(2, limits())

        // With fencing stopped, a fix inside the clubhouse fence sends no limit and speaks
        // nothing. The pond alert stays the only TTS line of the test.
        get<SharedViewModel>().onTriggerShareViewModelEvent(ShareViewModelEvent.stopFencingFunctionEvent)
        pub("/gnss_data", INSIDE_CLUBHOUSE); host.pump(1500)
        assertEquals(2, limits())
        assertEquals(1, ShadowLog.getLogsForTag("TTSPlayer").count { it.msg.startsWith("say") })
    }

    @Test
    fun job5_theCartsEstopAutoButtonAndIdDriveTheApp() {
        startAtHome()
        // The keys estop_botton and auto_botton are spelled as the cart's messages spell them.
        pub("/vehicle/state", """{"drive_mode":4,"speed":0,"estop_botton":0}""")
        chooseRoute()
        host.click("Settings"); host.pump(500)
        // Pressed while Settings is open, the stop still shows its message and label and is spoken
        // once.
        pub("/vehicle/state", """{"estop_botton":1}""")
        waitShows("The cart has stopped because the emergency stop was pressed.")
        waitShows("Emergency stop pressed")
        assertTrue(host.pumpUntil { spoken("Emergency stop activated") == 1 })

        pub("/vehicle/state", """{"estop_botton":0}""")
        waitShows("Start")
        // auto_botton 1 acts like pressing Start: the first stop is reserved and Preparing… is
        // shown.
        pub("/vehicle/state", """{"auto_botton":1}""")
        waitPublished("/reserve_station {\"next_station\":\"H1A_T1\"}", 1, 8_000)
        waitShows("Preparing…")

        pub("/vehicle/state", """{"id":1}""")
        waitPublished("/limited_speed {\"limited_speed\":0}", 1, 5_000, "sendLimitedSpeed: (0)")
    }

    @Test
    fun job6_aPubMqttRequestEventReachesTheBroker() {
        // Starts without a car name or password and waits only for the MQTT connection flag, not
        // for any screen.
        host.start()
        assertTrue(host.pumpUntil { get<SharedViewModel>().mqttConnect.value })
        get<AppViewModel>().onTriggerAppEvent(AppEvent.pubMqttRequestEvent("/mqtt_jobs_test", "hello"))
        waitPublished("/mqtt_jobs_test hello", 1, 5_000)
    }

    /** Without an arrival the next press keeps the stop: no new station, the ready alert, then /start. */
    @Test
    fun rule_aPressWithoutArrivalKeepsTheStopAndSendsStart() {
        startATrip()
        pub("/planning_result", """{"successful":false}""")
        waitShows("Start")
        // Counted before the press, so any extra reserve_station afterwards would change the
        // total.
        val stations = published.count { it.startsWith("/reserve_station") }
        host.click("Start")
        waitPublished("/start {\"data\":true}", 1, 8_000, "sendGoCmd")
        assertEquals(stations, published.count { it.startsWith("/reserve_station") })
        assertEquals(1, spoken(READY_TO_START))
    }

    @Test
    fun rule_aRouteClearedBeforeTheDelayedStartCancelsIt() {
        startATrip()
        pub("/planning_result", """{"successful":true}""")
        waitShows(READY_TO_START)
        // Tapping the chosen route 1-9洞 offers Clear. 尚未設定路線 is the label shown when no route is
        // set, the same one chooseRoute clicks first.
        host.click("1-9洞"); waitShows("Clear")
        host.click("Clear"); waitShows("尚未設定路線")
        // 6 s of pumping gives a pending start time to fire. No sendGoCmd line means clearing the
        // route cancelled it.
        host.pump(6_000)
        assertEquals(0, ShadowLog.getLogsForTag("SharedViewModel").count { it.msg.startsWith("sendGoCmd") })
    }

    /** A fence's alert comes back only after another alert has replaced it; every fix inside sends the limit. */
    @Test
    fun rule_fenceEntryExitAndReentry() {
        startAtHome()
        val pond = "Water hazard ahead, please keep clear of the pond"
        val clubhouse = "Entering the clubhouse area, speed limited to 5 km/h"
        // limits(8) counts only logged requests for speed 8, and the wait is bounded at 5 s.
        pub("/gnss_data", INSIDE_POND); assertTrue(host.pumpUntil(5_000) { limits(8) == 1 })
        pub("/gnss_data", OUTSIDE); host.pump(1000)
        // Re-entering after an exit, with no other alert in between, sends the limit again but
        // does not speak the pond alert again.
        pub("/gnss_data", INSIDE_POND); assertTrue(host.pumpUntil(5_000) { limits(8) == 2 })
        assertEquals(1, spoken(pond))
        // The clubhouse fence sends its own limit of 5 and speaks its own alert. That alert
        // replaces the pond one, so the next pond fix speaks the pond alert a second time.
        pub("/gnss_data", INSIDE_CLUBHOUSE); assertTrue(host.pumpUntil(5_000) { limits(5) == 1 })
        assertTrue(host.pumpUntil(3_000) { spoken(clubhouse) == 1 })
        pub("/gnss_data", INSIDE_POND)
        assertTrue(host.pumpUntil(3_000) { spoken(pond) == 2 })
    }

    /**
     * The car name and password are stored before the app starts. The wait for Not ready is the
     * starting state every job relies on.
     */
    private fun startAtHome() {
        SettingManager.setCarName(host.app, "CART01")
        SettingManager.setCarPassword(host.app, "abc123")
        host.start()
        waitShows(NOT_READY)
    }

    /** At Home with the cart ready, a route chosen and Start pressed: the first stop is sent. */
    private fun startATrip() {
        startAtHome()
        pub("/vehicle/state", """{"drive_mode":4,"speed":0}""")
        chooseRoute()
        host.click("Start")
        waitPublished("/reserve_station {\"next_station\":\"H1A_T1\"}", 1, 8_000)
    }

    private fun chooseRoute() {
        // Each click waits for a label of the next step: the route button, 9 holes, the route list
        // showing 10-18洞, the start-hole choice 起始球洞, then OK returns to Start.
        host.click("尚未設定路線"); waitShows("9 holes")
        host.click("9 holes"); waitShows("10-18洞")
        host.click("1-9洞"); waitShows("起始球洞")
        host.click("OK"); waitShows("Start")
    }

    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /**
     * Paho's synchronous client returns only after delivery completes. MqttMessage defaults to QoS
     * 1 and not retained.
     */
    private fun pub(topic: String, json: String) = cart.publish(topic, MqttMessage(json.toByteArray()))

    /**
     * Matches one whole label of host.screen() after splitting on " | ", so "61%" does not match a
     * label that merely contains it.
     */
    private fun shows(label: String) = host.screen().split(" | ").contains(label)

    /**
     * The default wait is 10 s. On failure the whole screen is included in the message.
     */
    private fun waitShows(label: String, millis: Long = 10_000) =
        assertTrue("never showed '$label': ${host.screen()}", host.pumpUntil(millis) { shows(label) })

    /**
     * A substring match over the joined screen, for checks that span adjacent labels such as a row
     * name and its value.
     */
    private fun waitText(text: String) =
        assertTrue("never showed '$text': ${host.screen()}", host.pumpUntil { host.screen().contains(text) })

    /** [message] seen on the broker [times] times; with [logged], also asked for by this app (other apps may share the broker). */
    private fun waitPublished(message: String, times: Int, millis: Long, logged: String? = null) =
        assertTrue("'$message' not published $times times: $published; ${host.screen()}", host.pumpUntil(millis) {
            // Counts only grow, so >= times tolerates repeats. With logged set, this app's own
            // SharedViewModel lines must also reach the count.
            published.count { it == message } >= times &&
                (logged == null || ShadowLog.getLogsForTag("SharedViewModel").count { it.msg.startsWith(logged) } >= times)
        })

    /**
     * A TTSPlayer line counts when it starts with say and ends with ": " followed by exactly the
     * given text.
     */
    private fun spoken(text: String) = ShadowLog.getLogsForTag("TTSPlayer").count { it.msg.startsWith("say") && it.msg.endsWith(": $text") }

    /** The limits this app asked to publish (SharedViewModel's log), [speed] or all. */
    private fun limits(speed: Int? = null) = ShadowLog.getLogsForTag("SharedViewModel")
        .count { it.msg.startsWith("sendLimitedSpeed: (${speed ?: ""}") }

    /**
     * Joins the text of every MQTT_LOG file, and gives an empty string while the logs directory
     * does not exist.
     */
    private fun mqttLog() = File(Utility.getUploadFilePath("Upload"), "logs").listFiles()
        ?.filter { it.name.startsWith("MQTT_LOG") }?.joinToString("\n") { it.readText() } ?: ""

    private fun startBroker(): Process {
        val conf = File.createTempFile("mosquitto", ".conf").apply {
            // Listens only on OTHER_IP, accepts clients without credentials, and keeps nothing
            // such as retained messages across a restart.
            writeText("listener 1883 $OTHER_IP\nallow_anonymous true\npersistence false\n")
            deleteOnExit(); File("$path.log").deleteOnExit()
        }
        // The broker's output goes to a .log file beside the config, and both files are deleted
        // when the JVM exits.
        val process = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File(conf.path + ".log")).start()
        // Polls every 100 ms for up to 5 s until a TCP connect to the port succeeds, which is the
        // sign the broker accepts clients.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            if (runCatching { Socket(OTHER_IP, 1883).close() }.isSuccess) return process
            Thread.sleep(100)
        }
        // Kills the process before failing, so a half-started broker does not hold the port.
        process.destroy()
        throw AssertionError("mosquitto did not start on $OTHER_IP")
    }

    private companion object {
        const val OTHER_IP = "127.0.4.4"
        const val CONNECTING = "Connecting to the vehicle…"
        const val NOT_READY = "Not ready"
        const val READY_TO_START = "Ready to start self-driving"
        /**
         * Sits next to the point RouteAndFenceTest finds in the speed-8 fence. INSIDE_CLUBHOUSE is
         * that test's F001 point (limit 5), and OUTSIDE lies in no fence.
         */
        const val INSIDE_POND = """{"latitude":24.8026,"longitude":121.0028,"heading":10,"vel":1,"pos_qual":4}"""
        const val INSIDE_CLUBHOUSE = """{"latitude":24.8,"longitude":121.0,"heading":10,"vel":1,"pos_qual":4}"""
        const val OUTSIDE = """{"latitude":24.81,"longitude":121.05,"heading":10,"vel":1,"pos_qual":4}"""
    }
}
