package com.tortafen.golfcar

import com.tortafen.golfcar.common.SettingManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, "Run the app"): runs the app in Robolectric as Android would, through AppHost,
 * with no assertions. -Drun.mqttIp and -Drun.backend set the MQTT IP and the backend URL through
 * SettingManager before the activity starts (the backend also for the Remote Config replacement);
 * -Drun.fresh=true resets the settings first (a fresh install). The main looper runs for -Drun.seconds.
 * Whenever the screen changes its texts are printed and it is saved as target/run/screen.png. Lines
 * appended to the file -Drun.input act as the user: `click <text>`, `type <n> <text>` (n-th text field),
 * `toggle <n>` (n-th switch), `back`, `wait <seconds>`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppRun {
    @Test
    fun run() {
        val host = AppHost()
        if (System.getProperty("run.fresh") == "true") SettingManager.factoryReset()
        System.getProperty("run.mqttIp")?.let { SettingManager.setMqttIp(host.app, it) }
        System.getProperty("run.backend")?.let {
            SettingManager.setBackendUrl(host.app, it)
            System.setProperty("golfcar.backend.url", it)
        }
        host.start()

        val input = System.getProperty("run.input")?.let { File(it) }
        var inputDone = 0
        var waitUntil = 0L
        var lastScreen = ""
        val seconds = (System.getProperty("run.seconds") ?: "60").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            host.pump(100)
            val screen = try { host.screen() } catch (e: Exception) { "($e)" }
            if (screen != lastScreen) {
                lastScreen = screen
                println("== screen: $screen")
                host.saveScreen(File("target/run/screen.png"))
            }
            if (input == null || !input.exists() || System.currentTimeMillis() < waitUntil) continue
            val line = input.readLines().getOrNull(inputDone)?.trim() ?: continue
            inputDone++
            println("== input: $line")
            val (cmd, arg) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            val done = when (cmd) {
                "wait" -> { waitUntil = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong(); true }
                "click" -> host.click(arg)
                "type" -> arg.split(" ", limit = 2).let { host.type(it[0].toInt(), it.getOrElse(1) { "" }) }
                "toggle" -> host.toggle(arg.toInt())
                "back" -> { host.back(); true }
                // `iot <json>`: a message as IoT Hub would deliver it, to the running KwService's getIotCallback().
                "iot" -> host.services.filterIsInstance<KwService>().firstOrNull()?.run { getIotCallback().receiveMsg(arg); true } ?: false
                // `uploadlogs`: the 5-minute pass's log upload now (the pass reaches it only while an IoT Hub client is open).
                "uploadlogs" -> host.services.filterIsInstance<KwService>().firstOrNull()?.run {
                    org.koin.core.context.GlobalContext.get().get<com.tortafen.golfcar.presentation.view_model.FileViewModel>().executeUploadLog(this); true
                } ?: false
                // `usb <folder>`: plugs in <folder> as a USB stick (mounted at /storage/<uuid>) and sends the attach broadcast.
                "usb" -> { host.attachUsb(File(arg)); true }
                // `download-progress <percent>`, `download-complete`: Android's DownloadManager on the latest download.
                "download-progress" -> host.progressDownload(arg.toInt())
                "download-complete" -> host.progressDownload(100)
                // `js <message>`: a message from the map page through AndroidJsBridge, e.g. `js {"type":"MapReady"}`.
                "js" -> host.postJs(arg)
                else -> false
            }
            if (!done) println("== input: could not do '$line'")
        }
        println("== run ended after $seconds s")
    }
}
