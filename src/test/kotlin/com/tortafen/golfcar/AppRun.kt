package com.tortafen.golfcar

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.tortafen.golfcar.common.SettingManager
import com.tortafen.golfcar.presentation.ui.MainActivity
import org.eclipse.paho.android.service.MqttService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command's host (README: "Run the app"): runs the app in Robolectric as Android would, with
 * no test assertions. Settings from -Drun.* properties are written through SettingManager before the
 * activity starts; MainActivity is created, the services it starts are created and started, Paho's
 * MqttService is bound; the main looper keeps running for run.seconds. Whenever the screen changes its
 * texts are printed and it is saved as target/run/screen.png. Lines appended to the file run.input act
 * as the user: `click <text>`, `type <n> <text>` (n-th text field), `toggle <n>` (n-th switch), `back`,
 * `wait <seconds>`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppRun {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ActivityController<MainActivity>
    private val services = mutableListOf<Service>()

    @Test
    fun run() {
        System.getProperty("run.mqttIp")?.let { SettingManager.setMqttIp(app, it) }
        if (System.getProperty("run.fresh") == "true") SettingManager.factoryReset()

        val paho = Robolectric.buildService(MqttService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MqttService::class.java), paho.onBind(Intent(app, MqttService::class.java))
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()

        val input = System.getProperty("run.input")?.let { File(it) }
        var inputDone = 0
        var waitUntil = 0L
        var lastScreen = ""
        val end = System.currentTimeMillis() + (System.getProperty("run.seconds") ?: "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            startServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val screen = screenText()
            if (screen != lastScreen) {
                lastScreen = screen
                println("== screen ==\n$screen\n== end screen ==")
                saveScreen()
            }
            if (input != null && input.exists() && System.currentTimeMillis() >= waitUntil) {
                val lines = input.readLines()
                if (lines.size > inputDone) {
                    val line = lines[inputDone++].trim()
                    println("== input: $line")
                    if (line.startsWith("wait ")) waitUntil = System.currentTimeMillis() + (line.substring(5).toDouble() * 1000).toLong()
                    else act(line)
                }
            }
        }
        println("== run ended after ${System.getProperty("run.seconds") ?: "60"} s")
    }

    /** Creates and starts each of the app's own services the way Android would, from the intents sent. */
    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val running = services.firstOrNull { it.javaClass == cls }
            if (running != null) running.onStartCommand(intent, 0, services.size + 1)
            else services += Robolectric.buildService(cls, intent).create().startCommand(0, services.size + 1).get()
        }
    }

    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(global) as List<View>).toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        rootViews().filter { it.isShown }.flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun label(node: SemanticsNode): String? {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }
            ?: c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" }
        val toggle = c.getOrNull(SemanticsProperties.ToggleableState)?.let { "<switch $it>" }
        return listOfNotNull(text, toggle).joinToString(" ").ifEmpty { null }
    }

    private fun screenText() = try { nodes().mapNotNull(::label).joinToString(" | ") } catch (e: Exception) { "($e)" }

    private fun saveScreen() {
        val root = activity.get().window.decorView
        if (root.width == 0) return
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/run").mkdirs()
        File("target/run/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun act(line: String) {
        val (cmd, arg) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
        val all = nodes()
        when (cmd) {
            "click" -> {
                var node = all.firstOrNull { label(it) == arg } ?: all.firstOrNull { label(it)?.contains(arg) == true }
                while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
                node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: println("== input: nothing to click for '$arg'")
            }
            "type" -> {
                val (index, text) = (arg.split(" ", limit = 2) + "").let { it[0].toInt() to it[1] }
                all.filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(index)
                    ?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text))
                    ?: println("== input: no text field $index")
            }
            "toggle" -> all.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.getOrNull(arg.toInt())
                ?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: println("== input: no switch $arg")
            "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
            else -> println("== input: unknown command '$line'")
        }
    }
}
