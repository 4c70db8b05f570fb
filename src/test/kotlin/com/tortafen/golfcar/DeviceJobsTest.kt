/*
 * Runs device-side jobs through AppHost with the car already set up as CART01. A USB stick's route
 * and fence files replace the app's, top alerts are spoken subject to the voice-hint switch, and
 * an update is downloaded through Robolectric's DownloadManager shadow up to the install intent.
 * The map page's JavaScript calls are checked as well. Each test starts with startAtHome, then
 * reads results from the screen texts, the shadow logs and the shadows of WebView, DownloadManager
 * and the application. tearDown stops MyMqttService, deletes mounts and the copied golfCar folder,
 * and reinitialises RouteHelper and FenceHelper, since both objects outlive a test.
 */
package com.tortafen.golfcar

import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.tortafen.downloadmanager.utility.DatabaseHelper
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.data.GnssData
import com.tortafen.golfcar.data.MAP_URL
import com.tortafen.golfcar.fence.FenceHelper
import com.tortafen.golfcar.mqtt.MyMqttService
import com.tortafen.golfcar.presentation.component.WebViewViewModel
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import com.tortafen.golfcar.route.RouteHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URL

/**
 * USB update, voice hints, update download and install, and the map page, as the app runs them from
 * MainActivity (through AppHost). The download test reads the update from the backend replacement on
 * 127.0.0.1:8089 (it fails without it). The MQTT IP stays the app's default, so no broker is involved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class DeviceJobsTest {
    /**
     * The rule deletes the folders made through it after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val host = AppHost()
    /**
     * Mount points returned by attachUsb; deleted in tearDown.
     */
    private val mounts = mutableListOf<File>()

    @After
    fun tearDown() {
        host.services.filterIsInstance<MyMqttService>().forEach {
            it.onStartCommand(Intent(host.app, MyMqttService::class.java).setAction("ACTION_STOP_SERVICE"), 0, 99)
        }
        mounts.forEach { it.delete() }
        // RouteHelper and FenceHelper are objects: back to the assets' routes and fences for the next test.
        File(host.app.getExternalFilesDir(null), "golfCar").deleteRecursively()
        RouteHelper.initialize()
        FenceHelper.initialize()
        System.clearProperty("golfcar.backend.url")
        stopKoin()
    }

    /**
     * An empty stick shows no offer. A stick with route and fence files shows the offer listing
     * both; OK copies them into golfCar, fences are reloaded so the clubhouse point falls in none,
     * and the route picker lists the stick's routes.
     */
    @Test
    fun job1_usbStickFilesAreOfferedCopiedAndReloaded() {
        startAtHome()
        // A stick without the files changes nothing.
        mounts += host.attachUsb(tmp.newFolder("empty"))
        // Gives the app time to look at the stick before the screen is checked.
        host.pump(4_000)
        assertFalse(host.screen().contains(USB_OFFER))

        val stick = tmp.newFolder("stick")
        // Two routes: type 1 (id 901) and type 2 (id 902). The picker shows the type 2 route first
        // and the type 1 route under 9 holes, as checked at the end.
        val routes = """{"isSuccess":true,"data":[${route(901, 1, "USB front nine")},${route(902, 2, "USB eighteen")}]}"""
        File(stick, "LocalRouteInfo.json").writeText(routes)
        // Keeps only features[1] of the assets' fence file; the fence holding the clubhouse point
        // is not in it, as the null result after the copy shows.
        val pondOnly = host.app.assets.open("FenceInfo.json").bufferedReader().readText()
            .let { org.json.JSONObject(it) }.apply { put("features", getJSONArray("features").let { f -> org.json.JSONArray().put(f.get(1)) }) }.toString()
        File(stick, "FenceInfo.json").writeText(pondOnly)
        // Before the copy, the clubhouse point lies in fence F001 from the assets.
        assertEquals("F001", FenceHelper.findFenceId(CLUBHOUSE_LAT, CLUBHOUSE_LNG))
        mounts += host.attachUsb(stick)
        assertTrue(host.pumpUntil { host.screen().contains(USB_OFFER) })
        // The offer lists the found files one per line.
        assertTrue(host.screen().contains("LocalRouteInfo.json\nFenceInfo.json"))

        host.click("OK")
        assertTrue(host.pumpUntil { !host.screen().contains(USB_OFFER) })
        val internal = File(host.app.getExternalFilesDir(null), "golfCar")
        // The files are copied unchanged into the app's golfCar folder.
        assertEquals(routes, File(internal, "LocalRouteInfo.json").readText())
        assertEquals(pondOnly, File(internal, "FenceInfo.json").readText())
        assertNull(FenceHelper.findFenceId(CLUBHOUSE_LAT, CLUBHOUSE_LNG))
        host.click("尚未設定路線")
        assertTrue(host.pumpUntil { shows("USB eighteen") })
        host.click("9 holes")
        assertTrue(host.pumpUntil { shows("USB front nine") })
        // The asset route 1-9洞 is no longer listed: the stick's routes replaced the assets'
        // routes.
        assertFalse(host.screen().contains("1-9洞"))
    }

    /**
     * An alert is spoken once while voice hints are on. After switch 0 turns hints off, an alert
     * is shown but not spoken; turned back on, alerts are spoken again. Releasing stops the
     * current phrase and the TTS.
     */
    @Test
    fun job2_topAlertsAreSpokenWhileVoiceHintsAreOnAndReleaseStopsThePlayer() {
        startAtHome()
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "HciTtsHelper init success" })
        val appViewModel = GlobalContext.get().get<AppViewModel>()
        fun alert(text: String) {
            // Shows the text in the blue top bar for 3000.
            appViewModel.onTriggerAppEvent(AppEvent.showTopAlertBarEvent(text, R.color.colorTopAlertBlue, 3000))
            assertTrue(host.pumpUntil { shows(text) })
        }
        alert("Hole 1 ahead")
        assertEquals(1, spoken("Hole 1 ahead"))

        host.click("Settings"); host.pump(300)
        // Switch 0 on Settings is the voice hint, as the next assertion confirms.
        host.toggle(0); host.pump(300)
        assertFalse(SettingManager.getVoiceHintOnOFF(host.app))
        alert("Hole 2 ahead")
        assertEquals(0, spoken("Hole 2 ahead"))

        host.toggle(0); host.pump(300)
        alert("Hole 3 ahead, keep to the cart path")
        assertEquals(1, spoken("Hole 3 ahead, keep to the cart path"))
        // MainActivity.onDestroy's release (onDestroy itself ends the JVM): stops the phrase, releases the SDK.
        HciTtsHelper.release()
        assertTrue(ShadowLog.getLogsForTag("TTSPlayer").any { it.msg == "stop: Hole 3 ahead, keep to the cart path" })
        assertTrue(ShadowLog.getLogsForTag("HciCloudTts").any { it.msg == "hciTtsRelease" })
    }

    @Test
    fun job3_updateDownloadsWithProgressInstallsAndStops() {
        SettingManager.setBackendUrl(host.app, BACKEND)
        System.setProperty("golfcar.backend.url", BACKEND)
        startAtHome()
        UpdateHelper().stopDownload(host.activity.get()) // nothing started: nothing to stop
        // Android's download ids are row ids from 1; Robolectric's shadow counts from 0, which the app takes for none.
        val downloads = host.app.getSystemService(DownloadManager::class.java)!!
        // Enqueuing and removing one request uses up shadow id 0, so the app's own download gets a
        // nonzero id.
        downloads.remove(downloads.enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/"))))

        for (step in listOf("Settings", "Version info", "Check for updates", "Update now")) {
            // pumpUntil around the click retries until the step's label has appeared on screen.
            assertTrue(step, host.pumpUntil { host.click(step) })
            host.pump(300)
        }
        assertTrue(host.pumpUntil { shows("Software update") && shows("golfcar_1.0.5.apk") })

        host.click("Download")
        assertTrue(host.pumpUntil { shows("Stop") })
        val first = host.latestDownload()!!
        val request = shadowOf(shadowOf(downloads).getRequest(first))
        // The app downloads into its download cache folder under the file's own name.
        val apk = File(DatabaseHelper.getDownloadCachePath(host.app), "golfcar_1.0.5.apk")
        assertEquals("$BACKEND/files/golfcar_1.0.5.apk", request.uri.toString())
        assertEquals(apk.path, request.destination.path)
        host.click("Stop")
        assertTrue(host.pumpUntil { shows("Download") })
        // Stop removed the request from DownloadManager.
        assertNull(shadowOf(downloads).getRequest(first))

        host.click("Download")
        assertTrue(host.pumpUntil { shows("Stop") })
        assertTrue(host.progressDownload(50))
        assertTrue(host.pumpUntil { shows("Downloading 50%") })
        // Both sizes are shown in KB, e.g. File size: 12.5 KB/25 KB.
        assertTrue(host.screen().contains(Regex("""File size: [\d.]+ KB/[\d.]+ KB""")))
        assertTrue(host.progressDownload(100))
        assertTrue(host.pumpUntil { shows("Download complete") })
        assertTrue(shows("Downloading 100%"))
        // Drains every activity started so far and keeps the last ACTION_VIEW, the install
        // request.
        val install = generateSequence { shadowOf(host.app).nextStartedActivity }.last { it.action == Intent.ACTION_VIEW }
        // The APK is handed over through the app's FileProvider, not as a file path.
        assertEquals(Uri.parse("content://com.tortafen.golfcar.fileProvider/external_files/download/golfcar_1.0.5.apk"), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file at the destination has the same bytes as the one the backend serves.
        assertTrue(URL("$BACKEND/files/golfcar_1.0.5.apk").readBytes().contentEquals(apk.readBytes()))

        // Done: a further tap neither downloads again nor removes the file.
        val requests = shadowOf(downloads).requestCount
        host.click("Download complete"); host.pump(300)
        assertEquals(requests, shadowOf(downloads).requestCount)
        assertTrue(apk.isFile)
    }

    /**
     * Driving loads the map page, and a lost and regained network reloads it. MapReady leads to
     * initMap and a position update to updateLocation; with a route chosen at Home, the page gets
     * stop names and then startNavigation.
     */
    @Test
    fun job4_mapPageIsLoadedAndHomeAndDrivingCallItsFunctions() {
        startAtHome()
        val web = GlobalContext.get().get<WebViewViewModel>().webView
        fun js() = shadowOf(web).lastEvaluatedJavascript
        host.click("Driving")
        // Waits until the WebView's last loaded URL is the map page.
        assertTrue(host.pumpUntil { shadowOf(web).lastLoadedUrl == MAP_URL })
        // The network drops and comes back: the page is loaded again.
        val connectivity = host.app.getSystemService(ConnectivityManager::class.java)!!
        // Each registered network callback first loses, then regains, the active network.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!); it.onAvailable(connectivity.activeNetwork!!) }
        assertTrue(host.pumpUntil { shadowOf(web).reloadInvocations > 0 })

        // The page tells the app it is ready; Driving without a route then shows the plain map.
        assertTrue(host.postJs("""{"type":"MapReady"}"""))
        // Once the page reports MapReady, the app calls initMap().
        assertTrue(host.pumpUntil { js() == "initMap()" })
        GlobalContext.get().get<SharedViewModel>().onTriggerShareViewModelEvent(
            ShareViewModelEvent.updatePosition(GnssData(latitude = 24.8, longitude = 121.0, heading = 90.0, velocity = 0.0, positionQuality = 4))
        )
        // Latitude, longitude and heading are passed in that order; velocity and quality are not.
        assertTrue(host.pumpUntil { js() == "updateLocation(24.8, 121.0, 90.0)" })

        // Home with a route shows the map and its stop names; Driving then navigates the route.
        host.click("Home")
        // Retries the tap until the route button is on screen.
        assertTrue(host.pumpUntil { host.click("尚未設定路線") })
        assertTrue(host.pumpUntil { host.click("9 holes") })
        assertTrue(host.pumpUntil { shows("1-9洞") })
        host.click("1-9洞"); host.pump(300)
        host.click("OK")
        // The stop names are passed as quoted strings.
        assertTrue(host.pumpUntil { js()?.startsWith("setStopName(\"") == true })
        host.click("Driving")
        // Driving with a route sends the chosen route's id, here 696, as a quoted string.
        assertTrue(host.pumpUntil { js() == "startNavigation(\"696\")" })

        // The page in the assets declares each function the app calls and posts MapReady through
        // AndroidJsBridge.
        val page = host.app.assets.open("browser/index.html").bufferedReader().readText()
        listOf("initMap()", "startNavigation(routeId)", "updateLocation(lat, lng, heading)", "setStopName(current, next, destination)")
            .forEach { assertTrue(it, page.contains("function $it")) }
        assertTrue(page.contains("""AndroidJsBridge.postMessage(JSON.stringify({ type: "MapReady" }))"""))
    }

    /**
     * Stores the car name and password before the app starts, so it opens at home rather than at
     * the first-run form.
     */
    private fun startAtHome() {
        SettingManager.setCarName(host.app, "CART01")
        SettingManager.setCarPassword(host.app, "abc123")
        host.resetComposeDispatcher()
        host.start()
        // Up with the clock shown: its first update (from another thread) copies the whole app state.
        assertTrue(host.pumpUntil { shows("CART01") && host.screen().contains(Regex("""\| \d\d:\d\d \|""")) })
    }

    /**
     * The screen texts are joined by " | ", so this matches a whole label only: "Stop" does not
     * match "Stopped".
     */
    private fun shows(label: String) = host.screen().split(" | ").contains(label)

    /**
     * Counts the TTS player's say lines that end with the given text.
     */
    private fun spoken(text: String) =
        ShadowLog.getLogsForTag("TTSPlayer").count { it.msg.startsWith("say") && it.msg.endsWith(": $text") }

    /**
     * A route with two stops, a tee and the clubhouse as home base, and a path from the clubhouse
     * to the tee and back.
     */
    private fun route(id: Int, type: Int, name: String) =
        """{"type":$type,"routeName":"$name","routeId":$id,"busStopList":[""" +
            """{"name":"H1A_T1","lat":24.798832,"lon":121.000623,"stopId":102,"refId":1,"categoryId":1,"remark":"","category":"TEE"},""" +
            """{"name":"Clubhouse","lat":24.8,"lon":121.0,"stopId":120,"refId":2,"categoryId":3,"remark":"HOME_BASE","category":"BASE"}],""" +
            """"route_array":[[24.8,121.0],[24.798832,121.000623],[24.8,121.0]]}"""

    companion object {
        const val BACKEND = "http://127.0.0.1:8089"
        const val USB_OFFER = "Update files found on the USB drive. Update now?"
        /**
         * A point inside fence F001 of the assets' fences.
         */
        const val CLUBHOUSE_LAT = 24.7999102
        const val CLUBHOUSE_LNG = 120.9998812
    }
}
