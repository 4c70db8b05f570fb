/*
 * Drives MainActivity through AppHost screen by screen, as a user would. Each test stores settings
 * in SettingManager, starts the host, then alternates tap, type and see, and checks what was saved
 * in SettingManager or held by the Koin view models. see polls the screen for up to five seconds
 * and draws a frame on each try, so a step fails only if the text never appears. tap waits for its
 * label first, so each tap also checks that the label is on screen. setUp runs before any start,
 * and tearDown stops the MQTT service and then Koin, so every test begins with a new graph.
 */
package com.tortafen.golfcar

import android.content.Intent
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.mqtt.MyMqttService
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Each screen's job as a user does it, through MainActivity as it starts (AppHost). The MQTT IP is a
 * loopback address nothing listens on, so no broker's messages reach these tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ScreensTest {
    private val host = AppHost()
    private val app = host.app

    @Before
    fun setUp() {
        host.resetComposeDispatcher()
        // Set before host.start, so the app starts with this IP and not the stored default.
        SettingManager.setMqttIp(app, "127.0.0.2")
    }

    @After
    fun tearDown() {
        // ACTION_STOP_SERVICE is sent through onStartCommand to each MyMqttService the host
        // started, and this happens before stopKoin.
        host.services.filterIsInstance<MyMqttService>().forEach {
            it.onStartCommand(Intent(app, MyMqttService::class.java).setAction("ACTION_STOP_SERVICE"), 0, 99)
        }
        stopKoin()
    }

    @Test
    fun init_refusesAnEmptyFieldAndDifferentPasswords_thenSavesAndShowsHome() {
        // host.start is called without the local start(), so no car name is stored and the app
        // opens at Init.
        host.start()
        see("Please complete the initial setup")
        // OK with all three fields empty brings up the fill-in message, and the second OK closes
        // it.
        tap("OK"); see("Please fill in all fields."); tap("OK")
        // Fields 0, 1 and 2 are the car name, the password and its confirmation, and abc124
        // differs from abc123 only in its last character.
        type(0, "CART01"); type(1, "abc123"); type(2, "abc124")
        tap("OK"); see("The passwords do not match."); tap("OK")
        // A refused setup stores nothing, so the car name is still "".
        assertEquals("", SettingManager.getCarName(app))
        // Only the confirmation is retyped, and fields 0 and 1 keep their earlier text.
        type(2, "abc123"); tap("OK")
        see("CART01"); see("Setup complete"); see("Start")
        assertEquals("abc123", SettingManager.getCarPassword(app))
    }

    @Test
    fun route_aNineHoleRouteAndStartHoleAreConfirmed_clearingAsksFirst() {
        start()
        tap(NO_ROUTE); see("Select route")
        // The 9 holes filter comes before the route list, and picking 10-18洞 lists that route's
        // start holes.
        tap("9 holes"); tap("10-18洞"); see("Hole 第10洞B")
        tap("Hole 第10洞B"); tap("Hole 第12洞B"); see("Hole 第12洞B")
        tap("OK"); see("Start"); see("10-18洞")
        // The hole picked second replaces the first one, so the current stop follows Hole 第12洞B.
        assertEquals("H12B_T1", get<SharedViewModel>().routeStopInfo.value.currentStop)

        // Tapping the route name while a route is set asks before anything is cleared.
        tap("10-18洞"); see("Clear the current route?")
        tap("Keep"); assertFalse(shown("Clear the current route?")); assertTrue(shown("10-18洞"))
        tap("10-18洞"); tap("Clear"); see(NO_ROUTE)
        assertFalse(get<SharedViewModel>().routeState.value.hasRoute)
    }

    @Test
    fun settings_helpTabsSwitchContent_deviceStatusOpens() {
        start(); tap("Settings")
        tap("Help"); see("How to use the self-driving cart")
        tap("Module errors"); see("When a module reports an error")
        tap("Emergency"); see("In an emergency")
        tap("Contact"); see("Contact information")
        tap("Operation"); see("How to use the self-driving cart")
        // back leaves Help for Settings, where Device status is tapped.
        host.back(); tap("Device status"); see("For help, call the front desk"); see("Car lock")
    }

    @Test
    fun versionInfo_onlyTheAdminPasswordOpensEngineeringMode_whichChangesTheIpAndPasswords() {
        start(); tap("Settings"); tap("Version info"); see("CART01")
        // "admin" is refused, and only DEFAULT_ADMIN_PASSWORD, which nothing has changed yet,
        // opens engineering mode.
        tap("Engineering mode"); type(0, "admin"); tap("OK"); see("Wrong administrator password."); tap("OK")
        tap("Engineering mode"); type(0, SettingManager.DEFAULT_ADMIN_PASSWORD); tap("OK"); see("MQTT server IP")

        val ips = mutableListOf<String>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { get<AppViewModel>().mqttIpFlow.collect { ips += it } }
        tap("MQTT server IP"); type(0, "127.0.0.3"); tap("OK"); see("127.0.0.3")
        tap("Change login password"); type(0, "pw999"); tap("OK"); see("Change"); tap("OK")
        tap("Change administrator password"); type(0, "adm999"); tap("OK"); see("Change"); tap("OK")
        // Cancelled before the asserts, so nothing more is added to ips.
        collector.cancel()
        assertEquals(listOf("127.0.0.3"), ips)
        assertEquals("127.0.0.3", SettingManager.getMqttIp(app))
        assertEquals("pw999", SettingManager.getCarPassword(app))
        assertEquals("adm999", SettingManager.getAdminPassword(app))

        // Releasing the fence limits asks first: cancelled, a fix inside a fence still limits the speed; confirmed, no more.
        fun limits() = ShadowLog.getLogsForTag("SharedViewModel").count { it.msg.startsWith("sendLimitedSpeed") }
        // Sends a position fix that the test expects to fall inside a fence.
        fun fixInFence() = get<SharedViewModel>().onTriggerShareViewModelEvent(ShareViewModelEvent.updatePosition(GnssData(24.8, 121.0, 0.0, 0.0, 4)))
        tap("Release"); tap("Cancel"); fixInFence()
        // After Cancel the limits stay, so the fix logs exactly one sendLimitedSpeed within 3 s.
        assertTrue(host.pumpUntil(3_000) { limits() == 1 })
        tap("Release"); tap("OK"); fixInFence(); host.pump(1_000)
        // After OK, a second fix and a 1 s pump add no line, so the count stays at 1.
        assertEquals(1, limits())
    }

    @Test
    fun modifyPassword_checksEachField_thenSaves() {
        start(); tap("Settings"); tap("Change password"); see("Confirm new password*")
        tap("OK"); see("Please fill in all fields."); tap("OK")
        // All fields are filled here, but the current password is wrong.
        type(0, "zzz"); type(1, "new111"); type(2, "new111"); tap("OK"); see("The current password is wrong."); tap("OK")
        // Field 1 keeps new111, so only fields 0 and 2 are retyped, and the mismatch leaves the
        // stored password unchanged.
        type(0, "abc123"); type(2, "new112"); tap("OK"); see("The new passwords do not match."); tap("OK")
        assertEquals("abc123", SettingManager.getCarPassword(app))
        // A successful change closes with OK and returns to Home.
        type(2, "new111"); tap("OK"); see("Password changed"); tap("OK"); see("Start")
        assertEquals("new111", SettingManager.getCarPassword(app))
    }

    @Test
    fun settings_logInThenLogOut() {
        start(); tap("Settings"); tap("Log in"); see("Please enter the password")
        type(0, "abc123"); tap("OK"); see("Logged in"); see("Start")
        tap("Settings"); tap("Log out"); see("Logged out"); see("Start")
        // After logging out, Settings offers Log in again.
        tap("Settings"); see("Log in")
    }

    @Test
    fun factoryReset_asksFirst_thenOpensInit_asTheNextStartWill() {
        start(); tap("Settings")
        // Cancel erases nothing: the car name stays CART01.
        tap("Factory reset"); tap("Cancel"); assertEquals("CART01", SettingManager.getCarName(app))
        tap("Factory reset"); see("Restore factory settings? The car name, passwords and all settings will be erased.")
        tap("OK"); see("Please complete the initial setup")
        // MainActivity starts at Init when the stored car name is empty (as the fresh-install test shows).
        assertEquals("", SettingManager.getCarName(app))
    }

    @Test
    fun voiceHintAndLanguage_areReadAtStartAndKept() {
        // Both values are stored before start, so the app must read them at start.
        SettingManager.setVoiceHintOnOFF(app, false)
        SettingManager.setLanguageChinese(app, false)
        start(); tap("Settings"); see("<switch Off>")
        assertFalse(get<AppViewModel>().state.value.isVoiceHintOn)
        // toggle(0) flips the first switch on Settings, which is the voice-hint switch, as
        // isVoiceHintOn turning true shows.
        assertTrue(host.toggle(0)); see("<switch On>"); tap("中文")
        assertTrue(get<AppViewModel>().state.value.isVoiceHintOn)
        assertTrue(SettingManager.getVoiceHintOnOFF(app))
        assertTrue(SettingManager.getLanguageChinese(app))
        // The switch still shows On after leaving for Home and coming back, so the value is not
        // lost when the screen is left.
        tap("Home"); tap("Settings"); see("<switch On>")
    }

    @Test
    fun autoDriveWithLoginNeeded_opensLogin_refusesAWrongPassword_thenGoesOnToRoute() {
        // Stored before start, so the Start button goes through login first.
        SettingManager.setLoginNeeded(app, true)
        start(); tap("Start"); see("Please enter the password")
        type(0, "wrong1"); tap("OK"); see("Wrong password, please try again."); tap("OK")
        type(0, "abc123"); tap("OK"); see("Select route")
        assertTrue(get<SharedViewModel>().isAutoDrivingProcess.value)
    }

    /**
     * The car name and password are stored before host.start, so the app skips Init and opens
     * Home, and abc123 is the password the tests type.
     */
    private fun start() {
        SettingManager.setCarName(app, "CART01")
        SettingManager.setCarPassword(app, "abc123")
        host.start()
    }

    /**
     * Resolves from the global Koin context the app started. stopKoin in tearDown ends that
     * context, so this works only inside a test.
     */
    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()
    /**
     * host.screen joins the visible texts with " | ", so shown needs an exact match of one text,
     * not a substring.
     */
    private fun shown(text: String) = host.screen().split(" | ").contains(text)
    private fun see(text: String) { if (!host.pumpUntil(5_000) { host.drawFrame(); shown(text) }) fail("'$text' not on: ${host.screen()}") }
    /**
     * The 300 ms pump after the click lets the screen settle before the next step.
     */
    private fun tap(text: String) { see(text); assertTrue(host.click(text)); host.pump(300) }
    /**
     * Fails if the host finds no field at that index.
     */
    private fun type(field: Int, text: String) { assertTrue(host.type(field, text)); host.pump(100) }

    companion object {
        /**
         * The route button's label when no route is set; clearing a route brings it back.
         */
        const val NO_ROUTE = "尚未設定路線"
    }
}
