/*
 * Checks three parts of the app without any screen: SettingManager's defaults and factoryReset,
 * FileViewModel's daily log files, and the IotSettingAction that AzureIotHubHelper.checkData picks
 * for each JSON message. It runs under Robolectric with the app's Koin graph, and tearDown stops
 * that graph after each test so the next test gets a new one.
 */
package com.tortafen.golfcar

import com.tortafen.golfcar.azureIotHub.AzureIotHubHelper
import com.tortafen.golfcar.azureIotHub.IotSettingAction
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.data.hostIp
import com.tortafen.golfcar.presentation.view_model.FileViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Settings, log files and the IoT Hub messages KwService acts on. */
@RunWith(RobolectricTestRunner::class)
class SettingsLogsIotTest {
    /**
     * A getter, so each use reads MyApplication.appContext at that moment.
     */
    private val ctx get() = MyApplication.appContext

    @After
    fun tearDown() = stopKoin()

    @Test
    fun settingDefaultsAndFactoryReset() {
        fun current() = listOf(
            SettingManager.getCarName(ctx), SettingManager.getMqttIp(ctx), SettingManager.getVoiceHintOnOFF(ctx),
            SettingManager.getLoginNeeded(ctx), SettingManager.getAdminPassword(ctx)
        )
        // In the same order as current(): empty car name, hostIp, voice hint on, login off,
        // default admin password.
        val defaults = listOf("", hostIp, true, false, SettingManager.DEFAULT_ADMIN_PASSWORD)
        assertEquals(defaults, current())

        SettingManager.setCarName(ctx, "CART01")
        SettingManager.setMqttIp(ctx, "127.0.0.1")
        SettingManager.setVoiceHintOnOFF(ctx, false)
        SettingManager.setLoginNeeded(ctx, true)
        SettingManager.setAdminPassword(ctx, "99999")
        assertEquals(listOf("CART01", "127.0.0.1", false, true, "99999"), current())

        // factoryReset takes no context, and it restores every one of the five values.
        SettingManager.factoryReset()
        assertEquals(defaults, current())
    }

    @Test
    fun logLinesAreAppendedToTheDailyFileOfTheirType() {
        val files: FileViewModel = GlobalContext.get().get()
        files.executeWriteLog(FileViewModel.Type.LOG, "first")
        files.executeWriteLog(FileViewModel.Type.LOG, "second", isAddHeaderTime = false)
        // Without isAddHeaderTime, first and up get a time header, while second is written as it
        // is.
        files.executeWriteLog(FileViewModel.Type.UPSTREAM_LOG, "up")

        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val logs = File(ctx.getExternalFilesDir(null), "golfCar/Upload/logs")
        val log = File(logs, "LOG_$day.txt")
        // The writes may finish later, so waitFor polls until both files exist and the LOG file
        // has two lines.
        assertTrue(waitFor { log.isFile && log.readLines().size == 2 && File(logs, "UPSTREAM_LOG_$day.txt").isFile })
        // A Boolean sort key puts false first, so second ends up last whatever order the lines
        // were written in.
        val lines = log.readLines().sortedBy { it == "second" }
        assertTrue(lines[0], lines[0].matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d: first""")))
        assertEquals("second", lines[1])
        // The upstream line ends in ": up" and a newline, so it has a time header too.
        assertTrue(File(logs, "UPSTREAM_LOG_$day.txt").readText().endsWith(": up\n"))
    }

    @Test
    fun iotMessagesMapToActions() {
        fun check(json: String) = AzureIotHubHelper.checkData(ctx, json)
        assertEquals(IotSettingAction.ACTION_REACTION, check("""{"id":"c","pk":"reaction"}"""))
        assertEquals(IotSettingAction.ACTION_NEWVERSION, check("""{"id":"c","pk":"appVersion","appVersion":"5"}"""))
        assertEquals(
            IotSettingAction.ACTION_NEWVERSION_FORCE_UPDATE,
            check("""{"id":"c","pk":"appVersion","appVersion":"6","isForceUpdate":true}""")
        )
        // Version 4 gives ACTION_NONE even with isForceUpdate set.
        assertEquals(IotSettingAction.ACTION_NONE, check("""{"id":"c","pk":"appVersion","appVersion":"4","isForceUpdate":true}"""))
        // The version read is kept even when the result is ACTION_NONE: after 5, 6 and 4 it holds
        // 4.
        assertEquals("4", AzureIotHubHelper.getLastVersion())
        // A version that is not a number gives ACTION_NONE.
        assertEquals(IotSettingAction.ACTION_NONE, check("""{"id":"c","pk":"appVersion","appVersion":"x"}"""))

        val sas = "http://127.0.0.1:10000/devstoreaccount1/logs?sv=2021&sig=abc"
        assertEquals(IotSettingAction.ACTION_BLOB_TOKEN, check("""{"id":"c","pk":"blobsas","sasuri":"$sas"}"""))
        assertEquals(sas, AzureIotHubHelper.getBlobSasUri())
        // blobsas without sasuri gives ACTION_NONE and keeps the URI stored earlier.
        assertEquals(IotSettingAction.ACTION_NONE, check("""{"id":"c","pk":"blobsas"}"""))
        assertEquals(sas, AzureIotHubHelper.getBlobSasUri())
        // A setting message with no other fields gives ACTION_NONE.
        assertEquals(IotSettingAction.ACTION_NONE, check("""{"id":"c","pk":"setting"}"""))
    }
}
