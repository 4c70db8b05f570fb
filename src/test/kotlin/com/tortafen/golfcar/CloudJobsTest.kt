/*
 * Drives the app through AppHost under Robolectric and checks its cloud jobs against locally
 * running services. GPS messages published on the broker come back as stored batches from the
 * backend replacement. IoT Hub messages are handed straight to KwService's callback, and log files
 * go to Azurite containers through SAS URLs. The version check is run by tapping through the
 * settings screens. Most tests begin with startApp; the backend-only tests and the equal-version
 * check run a separate backend from startOwnBackend. Singletons such as AzureIotHubManager's
 * client are reached by reflection, and tearDown stops services, the extra backend and Koin so
 * each test starts from the same state.
 */
package com.tortafen.golfcar

import android.content.Intent
import com.azure.storage.blob.BlobContainerClient
import com.azure.storage.blob.BlobServiceClientBuilder
import com.azure.storage.blob.sas.BlobContainerSasPermission
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues
import com.azure.storage.common.StorageSharedKeyCredential
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.microsoft.azure.sdk.iot.device.DeviceClient
import com.microsoft.azure.sdk.iot.device.exceptions.IotHubClientException
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus
import com.tortafen.golfcar.azureIotHub.AzureIotHubHelper
import com.tortafen.golfcar.azureIotHub.AzureIotHubManager
import com.tortafen.golfcar.azureStorageBlob.AzureStorageBlobHelper
import com.tortafen.golfcar.business.FmsMobileViewModel
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.business.repository.Either
import com.tortafen.golfcar.business.repository.UpstreamRepository
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.presentation.view_model.FileViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * KwService's GPS batches, IoT Hub messages, log upload to Azure Blob and Version info's update check, through the
 * app as Koin joins it, against the backend replacement (127.0.0.1:8089), mosquitto (1883) and Azurite (10000):
 * `.ci/services start`. Without them these tests fail.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CloudJobsTest {
    /**
     * JUnit builds a new instance of the class for each test, so every test gets its own host.
     */
    private val host = AppHost()
    /**
     * A getter rather than a stored value, so every lookup goes to the Koin context current at
     * that moment; tearDown stops it after each test.
     */
    private val koin get() = GlobalContext.get()
    /**
     * C followed by six random digits, e.g. C482913, so this run's records can be told apart from
     * others on the shared backend, broker and containers; lowercased, it also goes into container
     * names.
     */
    private val car = "C" + (100000..999999).random() // a car name of its own, to find its records
    /**
     * The local date in yyyyMMdd form, the suffix the app's day log files carry, as in
     * UPSTREAM_LOG_<today>.txt.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    /**
     * The folder under the app's upload path that holds its day log files; resolved on each use.
     */
    private val logs get() = File(Utility.getUploadFilePath("Upload"), "logs")
    /**
     * The process started by startOwnBackend, if any; killed in tearDown.
     */
    private var server: Process? = null
    /**
     * The temp folder of that backend; its file log receives the process output, which shows the
     * requests it served.
     */
    private var backendData: File? = null

    /**
     * Resets the process-wide state these tests set: the backend URL property, the client held in
     * AzureIotHubManager and the Koin context.
     */
    @After
    fun tearDown() {
        // The services would go on posting and, 5 minutes on, open IoT Hub: stop them as Android would.
        host.services.filterIsInstance<KwService>().forEach { it.onStartCommand(Intent("ACTION_STOP_SERVICE"), 0, 9); it.onDestroy() }
        server?.destroyForcibly()
        System.clearProperty("golfcar.backend.url")
        // Empties the client field without closing the client, for the reason given in startApp.
        setDeviceClient(null)
        stopKoin()
    }

    /**
     * Publishes a position on /gnss_data every second until the backend returns a batch from this
     * car containing it. The test then checks the batch size, its last point, the top-level device
     * id and the upload log line.
     */
    @Test
    fun gpsBatchOfFifteenGoesUpWithTokenAndIsLogged() {
        startApp()
        initCar()
        // Adds 1 to 999 millionths of a degree so the position is this run's own; e.g. 24.8 +
        // 0.000417 gives 24.800417, which the batch holds as the integer 24800417 (degrees times
        // 1_000_000).
        val lat = 24.8 + (1..999).random() / 1e6
        val lon = 121.0 + (1..999).random() / 1e6
        // Connects as a cart to the local broker; the client id cart-<car> keeps it apart from
        // other clients.
        val cart = MqttClient("tcp://127.0.0.1:1883", "cart-$car", MemoryPersistence()).apply { connect() }
        var batch: JSONObject? = null
        try {
            // Publishing again on every round keeps the position current until a batch containing
            // it has been uploaded; gives up after 60 s.
            host.pumpUntil(60_000) {
                cart.publish("/gnss_data", """{"latitude":$lat,"longitude":$lon,"heading":90.0}""".toByteArray(), 0, false)
                host.pump(1000)
                batch = storedBatches().firstOrNull { b -> // other carts on this broker get the position too
                    val body = b.optJSONObject("body") ?: JSONObject()
                    val gps = body.optJSONArray("gps") ?: JSONArray()
                    // A batch without a gps array counts as empty instead of throwing.
                    body.optString("deviceId") == car &&
                        (0 until gps.length()).any { gps.getJSONObject(it).optInt("latitude") == (lat * 1_000_000).toInt() }
                }
                batch != null
            }
        } finally {
            // In finally so that a timeout still closes the broker connection.
            cart.disconnect()
        }
        assertTrue("no batch with the published position in GET /store/candata", batch != null)
        val gps = batch!!.getJSONObject("body").getJSONArray("gps")
        // Index 14 is the last of the 15 points; it must carry this run's longitude.
        assertEquals(15, gps.length())
        assertEquals((lon * 1_000_000).toInt(), gps.getJSONObject(14).getInt("longitude"))
        // The top-level deviceId is the base64 hardware id, while body.deviceId holds the car
        // name.
        assertEquals(Utility.getBase64HardwareId(host.app), batch!!.getString("deviceId"))
        val upstreamLog = File(logs, "UPSTREAM_LOG_$today.txt")
        assertTrue(host.pumpUntil { upstreamLog.isFile && upstreamLog.readText().contains("(true) Upload CanData") })
    }

    /**
     * Gets an IoT Hub connection string from FMS for the car and checks the SDK takes it but
     * cannot open it. The client is then placed in AzureIotHubManager, and reaction, disconnect,
     * blobsas and appVersion messages are driven through KwService's callback.
     */
    @Test
    fun iotConnectStringAndHubMessages() {
        startApp()
        // The first pass ran without a car name: FMS refused the empty hardware key and the reply was only logged.
        assertTrue(ShadowLog.getLogsForTag("KwService").any { it.msg.startsWith("回傳值: hardwareKey is required") })
        SettingManager.setCarName(host.app, car)
        // The !! fails the test at once if FMS returns no connection string.
        val conn = runBlocking { koin.get<FmsMobileViewModel>().executeGetIotConnectString(car) }!!
        assertTrue(conn, conn.startsWith("HostName=127.0.0.1;DeviceId=$car;SharedAccessKey="))
        // The real client takes it; with no hub it cannot open (the code's open(true) retries for ~4 minutes).
        val client = DeviceClient(conn, AzureIotHubManager.protocol)
        assertThrows(IotHubClientException::class.java) { client.open(false) }

        val kw = host.services.filterIsInstance<KwService>().single()
        // With the client placed by reflection, the reaction message below has a client to reply
        // through even though it never opened.
        setDeviceClient(client)
        // Cleared first so that the assertion reads only the reply to this message.
        AzureIotHubManager.sendMessage = null
        kw.getIotCallback().receiveMsg("""{"id":"$car","pk":"reaction"}""")
        val sent = JSONObject(String(AzureIotHubManager.sendMessage!!.bytes))
        // The reply to reaction carries pk setting and the car's name as id.
        assertEquals(listOf("setting", car), listOf(sent.getString("pk"), sent.getString("id")))
        // A dropped connection closes the client, so the next 5-minute pass connects again.
        kw.getIotCallback().connectState(IotHubConnectionStatus.DISCONNECTED)
        assertNull(AzureIotHubHelper.getDeviceClient())

        // Container names must be lowercase, so C482913 becomes cloud-c482913.
        val container = "cloud-$car".lowercase()
        kw.getIotCallback().receiveMsg("""{"id":"$car","pk":"blobsas","sasuri":"${containerSas(container)}"}""")
        // The SAS URL in a blobsas message opens that container in AzureStorageBlobHelper.
        assertEquals(container, AzureStorageBlobHelper.getAzureBlobContainer()?.blobContainerName)
        kw.getIotCallback().receiveMsg("""{"id":"$car","pk":"appVersion","appVersion":"7"}""")
        assertEquals("7", AzureIotHubHelper.getLastVersion())
    }

    /**
     * Opens golfcar-logs through blobsas, writes a log of a past day and appends to today's MQTT
     * log, then runs one upload. The past file is uploaded and deleted locally; today's is
     * uploaded and kept.
     */
    @Test
    fun logsGoToBlobPerDateAndEarlierDaysAreDeletedLocally() {
        startApp()
        SettingManager.setCarName(host.app, car)
        val kw = host.services.filterIsInstance<KwService>().single()
        kw.getIotCallback().receiveMsg("""{"id":"$car","pk":"blobsas","sasuri":"${containerSas("golfcar-logs")}"}""")
        val old = File(logs, "LOG_20240229.txt").apply { parentFile!!.mkdirs(); writeText("old $car\n") }
        // appendText, because the app may already have written today's file; the folder was made
        // on the line before.
        val current = File(logs, "MQTT_LOG_$today.txt").apply { appendText("today $car\n") }

        koin.get<FileViewModel>().executeUploadLog(kw) // the 5-minute pass's step once a container is open
        // The upload runs in the background, so the test waits until the past file has gone.
        assertTrue(host.pumpUntil { !old.exists() })
        val blobs = sharedKeyContainer("golfcar-logs")
        // The date in the file name becomes the blob path: LOG_yyyyMMdd.txt goes to
        // <car>/LOG/yyyy/MM/dd/.
        assertEquals("old $car\n", blobs.getBlobClient("$car/LOG/2024/02/29/LOG_20240229.txt").downloadContent().toString())
        // Splits today's yyyyMMdd into yyyy/MM/dd for the same path rule.
        val day = "${today.substring(0, 4)}/${today.substring(4, 6)}/${today.substring(6)}"
        assertTrue(host.pumpUntil { blobs.getBlobClient("$car/LOG/$day/MQTT_LOG_$today.txt").exists() })
        assertTrue(blobs.getBlobClient("$car/LOG/$day/MQTT_LOG_$today.txt").downloadContent().toString().contains("today $car"))
        // Only files of earlier days are removed locally.
        assertTrue(current.exists())
    }

    /**
     * With the default backend replacement, the check offers an update. Accepting opens the
     * software update screen for golfcar_1.0.5.apk and puts its URL under the backend's /files
     * into SharedViewModel's download info.
     */
    @Test
    fun checkUpdateOffersTheNewerVersionAndOpensDownload() {
        // Set before startApp so it is in place as the app starts; tearDown clears it.
        System.setProperty("golfcar.backend.url", "http://127.0.0.1:8089") // the replacement's default: version 5
        startApp()
        initCar()
        checkForUpdates("A new version is available. Update now?")
        assertTrue(host.click("Update now"))
        assertTrue(host.pumpUntil { host.screen().let { it.contains("Software update") && it.contains("golfcar_1.0.5.apk") } })
        assertEquals(
            "http://127.0.0.1:8089/files/golfcar_1.0.5.apk",
            koin.get<SharedViewModel>().downloadInfo.value.downloadUrl
        )
    }

    /**
     * Serves a remote config with version 4, for which the app says it is up to date. After the
     * backend is killed, the next check shows the failure text and logs it.
     */
    @Test
    fun checkUpdateSaysLatestForAnEqualVersionAndShowsAFailedFetch() {
        val port = startOwnBackend("""{"golfAppVersion":[{"VERSION_GOLFCAR_STANDARD":
            {"pkgName":"com.tortafen.golfcar","version":4,"url":"http://127.0.0.1/x.apk","isForceUpdate":true}}]}""")
        System.setProperty("golfcar.backend.url", "http://127.0.0.1:$port")
        startApp()
        initCar()
        checkForUpdates("You are using the latest version.")
        assertTrue(host.click("OK"))
        assertTrue(host.pumpUntil { !host.screen().contains("You are using the latest version.") })
        // waitFor makes sure the process has ended before the next fetch is attempted.
        server!!.destroyForcibly().waitFor()
        // checkForUpdates resets the last fetch time, so this is a real fetch, which now fails.
        checkForUpdates("版本檢查失敗: ")
        assertTrue(ShadowLog.getLogsForTag("VersionInfoScreen").any { it.msg.startsWith("Version check failed: ") })
    }

    /**
     * Destroys the service as the system would, without the stop action, then checks that no
     * further 5-second pass logs genNewToken.
     */
    @Test
    fun aServiceTheSystemDestroysStopsItsTimer() {
        startApp() // no car name: every 5-second pass asks for a token in vain
        // Each pass without a car name logs genNewToken once, so the count is the number of
        // passes.
        fun passes() = ShadowLog.getLogsForTag("KwService").count { it.msg == "genNewToken" }
        assertTrue(host.pumpUntil { passes() > 0 })
        val kw = host.services.filterIsInstance<KwService>().single()
        kw.onDestroy() // as Android destroys it, without ACTION_STOP_SERVICE
        // Removed so that tearDown does not send the stop action to a service already destroyed.
        host.services.remove(kw)
        val before = passes()
        // Six seconds is longer than one 5-second interval, so a timer still running would add at
        // least one log line.
        Thread.sleep(6_000)
        assertEquals(before, passes())
    }

    /**
     * Runs against a fresh backend without starting the app. An upload without a token is refused,
     * and two token fetches give different tokens. The upload then stores one batch, and a fetch
     * with an empty license keeps the last token.
     */
    @Test
    fun noUploadWithoutTokenAndARefreshReplacesTheToken() {
        val port = startOwnBackend(null)
        SettingManager.setCarName(host.app, car)
        SettingManager.setBackendUrl(host.app, "http://127.0.0.1:$port")
        val upstream = koin.get<UpstreamViewModel>()
        val body = """{"deviceId":"$car","epoch":1,"gps":[]}"""
        assertFalse(runBlocking { upstream.executeUploadCanData(body) })
        // The backend's log names each request it served; no UpdateCanDataJson there means no
        // request was sent.
        assertFalse("a request without a token", File(backendData, "log").readText().contains("UpdateCanDataJson"))

        // The token request carries the license plate in base64.
        upstream.setLicenseBase64(Utility.getBase64LicensePlate(host.app)!!)
        upstream.executeGetUpstreamToken()
        assertTrue(host.pumpUntil { upstream.upStreamToken.isNotEmpty() })
        val first = upstream.upStreamToken
        upstream.executeGetUpstreamToken()
        assertTrue(host.pumpUntil { upstream.upStreamToken != first })
        val second = upstream.upStreamToken
        assertTrue(runBlocking { upstream.executeUploadCanData(body) })
        // This backend's store starts empty, so exactly one batch shows the one upload.
        assertEquals(1, storedBatches(port).size)
        // A refresh that gets no token keeps the one in use.
        upstream.setLicenseBase64("")
        upstream.executeGetUpstreamToken()
        // Gives the refresh time to finish before the token is compared.
        host.pump(200)
        assertEquals(second, upstream.upStreamToken)
    }

    @Test
    fun getUserFenceFailureIsRightAndAnUploadFailureIsLogged() {
        val port = startOwnBackend(null) // no --fence: GetUserFence answers 404
        SettingManager.setBackendUrl(host.app, "http://127.0.0.1:$port")
        // toList collects every value the flow emits.
        val fence = runBlocking { koin.get<UpstreamRepository>().execGetUserFence(car).toList() }
        // The 404 reaches the caller as a single Right holding the server's reply text.
        assertEquals(listOf(Either.Right("no fence for device $car\n")), fence)
        // The view model turns that reply into null.
        assertNull(runBlocking { koin.get<UpstreamViewModel>().executeGetGeoFencing(car) })

        // A SAS for a container that does not exist: the upload fails, the file stays, the failure is logged.
        SettingManager.setCarName(host.app, car)
        // create = false: the SAS is validly signed, but its container does not exist.
        AzureStorageBlobHelper.initAzureBlobContainer(containerSas("missing-$car".lowercase(), create = false))
        val old = File(logs, "LOG_20240101.txt").apply { parentFile!!.mkdirs(); writeText("x\n") }
        koin.get<FileViewModel>().executeUploadLog(host.app)
        val fail = File(logs, "UPLOAD_LOG_FAIL_$today.txt")
        assertTrue(host.pumpUntil { fail.isFile && fail.readText().contains("Upload LOG_20240101.txt fail") })
        // A failed upload leaves the local file in place.
        assertTrue(old.exists())
    }

    /**
     * Asserts that each service port accepts a connection and points the settings at the local
     * backend and broker. It then clears any IoT client, starts the app and waits for KwService's
     * first FMS reply.
     */
    private fun startApp() {
        for ((port, what) in listOf(8089 to "backend replacement", 1883 to "mosquitto", 10000 to "Azurite")) {
            // A socket that connects and closes shows that something is listening on the port.
            assertTrue("$what on 127.0.0.1:$port (.ci/services start)", runCatching { Socket("127.0.0.1", port).close() }.isSuccess)
        }
        SettingManager.setBackendUrl(host.app, "http://127.0.0.1:8089")
        SettingManager.setMqttIp(host.app, "127.0.0.1")
        // An earlier test's KwService may still be opening its IoT client (open(true), ~4 min): closing that one
        // would hold this KwService's first pass as long.
        setDeviceClient(null)
        // Starts only after the settings above are stored.
        host.start()
        // KwService's first pass asks FMS at once; a car name set before it would start a real IoT Hub open.
        assertTrue(host.pumpUntil { ShadowLog.getLogsForTag("KwService").any { it.msg.startsWith("回傳值") } })
    }

    /**
     * Fills the first-run form: fields 0, 1 and 2 take the car name and the password twice, then
     * OK. The form is done once Settings appears; && stops at the first field that cannot be
     * typed, and the screen text becomes the failure message.
     */
    private fun initCar() {
        assertTrue(host.screen(), host.type(0, car) && host.type(1, "abc123") && host.type(2, "abc123"))
        assertTrue(host.click("OK"))
        assertTrue(host.screen(), host.pumpUntil { host.screen().contains("Settings") })
    }

    private fun checkForUpdates(expected: String) {
        // The replacement keeps fetched values for 60 s (minimumFetchIntervalInSeconds): fetch anew.
        FirebaseRemoteConfig::class.java.getDeclaredField("lastFetchTimeMillis").apply { isAccessible = true }
            .setLong(FirebaseRemoteConfig.getInstance(), 0L)
        // Navigates only when the button is not already on screen, so the method can be called
        // twice in a row from Version info.
        if (!host.screen().contains("Check for updates")) {
            assertTrue(host.click("Settings"))
            assertTrue(host.screen(), host.pumpUntil { host.screen().contains("Version info") })
            assertTrue(host.click("Version info"))
            assertTrue(host.screen(), host.pumpUntil { host.screen().contains("Check for updates") })
        }
        assertTrue(host.click("Check for updates"))
        // Waits up to 15 s for the expected text.
        assertTrue(host.screen(), host.pumpUntil(15_000) { host.screen().contains(expected) })
    }

    /**
     * GET /store/candata returns a JSON array of every batch stored, each with deviceId and body.
     */
    private fun storedBatches(port: Int = 8089): List<JSONObject> =
        JSONArray(URL("http://127.0.0.1:$port/store/candata").readText()).let { a -> (0 until a.length()).map(a::getJSONObject) }

    /**
     * Writes AzureIotHubManager's mDeviceClient field by reflection, without opening or closing
     * any client; null empties it.
     */
    private fun setDeviceClient(client: DeviceClient?) =
        AzureIotHubManager::class.java.getDeclaredField("mDeviceClient").apply { isAccessible = true }.set(AzureIotHubManager, client)

    /**
     * A client signed with the account key, not a SAS, used to create containers, sign SASes and
     * read blobs back.
     */
    private fun sharedKeyContainer(container: String): BlobContainerClient = BlobServiceClientBuilder()
        .endpoint("http://127.0.0.1:10000/devstoreaccount1")
        .credential(StorageSharedKeyCredential("devstoreaccount1", DEV_KEY))
        .buildClient().getBlobContainerClient(container)

    /** What the IoT Hub side hands out for `blobsas`: a container SAS URL (the container made first). */
    private fun containerSas(container: String, create: Boolean = true): String {
        val blobs = sharedKeyContainer(container)
        if (create) blobs.createIfNotExists()
        val permission = BlobContainerSasPermission().setReadPermission(true).setAddPermission(true)
            .setCreatePermission(true).setWritePermission(true).setListPermission(true)
        // Valid for one hour from now; the query string is appended to the container URL, the form
        // a blobsas message carries.
        return blobs.blobContainerUrl + "?" + blobs.generateSas(BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1), permission))
    }

    /** A second backend replacement on a free port, with [remoteConfig] as its --remote-config and no fence. */
    private fun startOwnBackend(remoteConfig: String?): Int {
        // Port 0 lets the system pick a free port; closing the socket frees it for the server.
        val port = ServerSocket(0).use { it.localPort }
        val data = Files.createTempDirectory("cloud-backend").toFile().also { backendData = it }
        val args = mutableListOf("python3", File("stubs/backend/server.py").absolutePath, "--port", "$port", "--data", "$data")
        // The config is written into the backend's own data folder as rc.json.
        remoteConfig?.let { args += listOf("--remote-config", File(data, "rc.json").apply { writeText(it) }.path) }
        // All output goes to the file log in the data folder, which tests read to see which
        // requests arrived.
        server = ProcessBuilder(args).redirectErrorStream(true).redirectOutput(File(data, "log")).start()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 100 ms, up to 10 s, until the port accepts connections.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            assertTrue("backend replacement on port $port did not start", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
        return port
    }

    private companion object {
        /**
         * The key that sharedKeyContainer pairs with the devstoreaccount1 account.
         */
        const val DEV_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="
    }
}
