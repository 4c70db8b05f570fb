package com.tortafen.golfcar

import android.content.Intent
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.VehicleState
import com.tortafen.golfcar.mqtt.MyMqttService
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import com.tortafen.golfcar.route.RouteHelper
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

/**
 * The rules the screens rest on, through MainActivity (AppHost) with the cart's state set on SharedViewModel
 * directly (no broker): the auto-drive button's order of checks, the jump to Driving while the cart moves, the
 * status bar's order of texts. The app's MQTT client is stopped at start, so nothing else changes that state.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ScreenRulesTest {
    private val host = AppHost()
    private val app = host.app
    private val vm by lazy { GlobalContext.get().get<SharedViewModel>() }

    @Before
    fun setUp() {
        host.resetComposeDispatcher()
        SettingManager.setMqttIp(app, "127.0.0.2")
        SettingManager.setCarName(app, "CART01")
        SettingManager.setCarPassword(app, "abc123")
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun autoDrive_deviceErrorBeforeLogin_beforeRoute_thenTheChosenOrNearestRoute() {
        SettingManager.setLoginNeeded(app, true)
        start()
        cart(VehicleState(switchDriving = false))
        tap("Start"); see("For help, call the front desk")
        host.back(); see("Start")
        // The hint is raised as the button is pressed; it shows over Device status or, if Home had left first, on return.
        assertTrue(host.pumpUntil(5_000) { shown(""); "Self-driving system error, please drive manually" in seen })

        cart(VehicleState(switchDriving = true))
        tap("Start"); see("Please enter the password")
        host.back(); see("Start")

        GlobalContext.get().get<AppViewModel>().onTriggerAppEvent(AppEvent.loginEvent(true))
        tap("Start"); see("Select route")
        tap("1-18洞"); tap("OK")
        see("Preparing…"); see("1-18洞")
        assertEquals("H1A_T1", vm.routeStopInfo.value.currentStop)

        // No route again, and a fix at the 2nd hole's green: the nearest route's stop is taken.
        listOf(ShareViewModelEvent.isWaitingAutoDrivingPreparing(false), ShareViewModelEvent.clearRoutingEvent).forEach(vm::onTriggerShareViewModelEvent)
        RouteHelper.clearNavigationStopList()
        vm.onTriggerShareViewModelEvent(ShareViewModelEvent.updatePosition(GnssData(24.802734, 121.001863, 0.0, 0.0, 4)))
        tap("Start"); see("Preparing…"); see("1-9洞")
        assertEquals("H2A_G1", vm.routeStopInfo.value.currentStop)
    }

    @Test
    fun aMovingCartShowsDrivingFromAnyScreen_whoseBarWaitsForSpeedZero() {
        start(); tap("Settings"); tap("Version info")
        cart(VehicleState(driveMode = 4, speed = 0.0)); host.pump(500)
        see("Hardware ID")
        cart(VehicleState(speed = 5.0)); see("5 km/h")
        assertFalse(shown("Hardware ID"))
        tap("Home"); host.pump(500); assertTrue(shown("5 km/h"))
        cart(VehicleState(speed = 0.0)); see("0 km/h")
        tap("Home"); see("Start")
    }

    @Test
    fun statusBar_eStopThenMqttLinkThenPreparingThenDriveMode() {
        start()
        cart(VehicleState(driveMode = 1)); see("Connecting to the vehicle…")
        cart(VehicleState(estopButton = 1)); see("Emergency stop pressed")
        vm.onTriggerShareViewModelEvent(ShareViewModelEvent.isMqttConnect(true)); host.pump(300)
        assertTrue(shown("Emergency stop pressed"))
        cart(VehicleState(estopButton = 0)); see("Self-driving")
        cart(VehicleState(driveMode = 4, speed = 0.0)); see("Ready")
        vm.onTriggerShareViewModelEvent(ShareViewModelEvent.isWaitingAutoDrivingPreparing(true))
        see("Preparing…"); assertFalse(shown("Ready"))
        vm.onTriggerShareViewModelEvent(ShareViewModelEvent.isWaitingAutoDrivingPreparing(false))
        cart(VehicleState(driveMode = 3)); see("Vehicle error")
        cart(VehicleState(driveMode = 2)); see("Not ready")
        cart(VehicleState(driveMode = 4, speed = 5.0)); see("Manual driving")
    }

    /** Starts at Home and stops the app's MQTT client (as MainActivity.onDestroy would), so only the test sets the cart's state. */
    private fun start() {
        host.start()
        host.services.filterIsInstance<MyMqttService>().forEach {
            it.onStartCommand(Intent(app, MyMqttService::class.java).setAction("ACTION_STOP_SERVICE"), 0, 99)
        }
        see("Start")
    }

    private fun cart(state: VehicleState) = vm.onTriggerShareViewModelEvent(ShareViewModelEvent.updateVehicleState(state))
    private val seen = mutableSetOf<String>()
    private fun shown(text: String) = host.screen().split(" | ").also { seen += it }.contains(text)
    private fun see(text: String) { if (!host.pumpUntil(5_000) { host.drawFrame(); shown(text) }) fail("'$text' not on: ${host.screen()}") }
    private fun tap(text: String) { see(text); assertTrue(host.click(text)); host.pump(300) }
}
