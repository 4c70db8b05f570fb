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
import com.tortafen.golfcar.presentation.ui.MainActivity
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * Android's part for runs and tests: external storage, Paho's MqttService bound, MainActivity created, the
 * services it starts created and started from the intents it sent, the main looper kept running, and a
 * user's taps and typing on what the screen shows (the Compose semantics of every window, dialogs too).
 */
class AppHost {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var activity: ActivityController<MainActivity>
    val services = mutableListOf<Service>()

    fun start(): AppHost {
        ShadowEnvironment.addExternalDir(File(app.filesDir.parentFile, "external").path)
        val paho = Robolectric.buildService(MqttService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MqttService::class.java), paho.onBind(Intent(app, MqttService::class.java))
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump(200)
        return this
    }

    /** Runs the main looper for [millis] of real and looper time, starting services as they are asked for. */
    fun pump(millis: Long = 100) {
        val end = System.currentTimeMillis() + millis
        do {
            startServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Pumps until [condition] holds; false after [millis]. */
    fun pumpUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            pump(50)
        }
        return true
    }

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

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        rootViews().filter { it.isShown }.flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    fun label(node: SemanticsNode): String? {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }
            ?: c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" }
        val toggle = c.getOrNull(SemanticsProperties.ToggleableState)?.let { "<switch $it>" }
        return listOfNotNull(text, toggle).joinToString(" ").ifEmpty { null }
    }

    /** Every text the screen shows, in order, `|`-separated; text fields as [text], switches as <switch On>. */
    fun screen(): String = nodes().mapNotNull(::label).joinToString(" | ")

    /** Taps the last (topmost) thing whose text is [text] (else contains it); false when there is none. */
    fun click(text: String): Boolean {
        val all = nodes()
        var node = all.lastOrNull { label(it) == text } ?: all.lastOrNull { label(it)?.contains(text) == true }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        return node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false
    }

    /** Types [text] into the [index]-th text field. */
    fun type(index: Int, text: String): Boolean =
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(index)
            ?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) ?: false

    /** Flips the [index]-th switch. */
    fun toggle(index: Int): Boolean =
        nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.getOrNull(index)
            ?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false

    fun back() = activity.get().onBackPressedDispatcher.onBackPressed()

    fun saveScreen(file: File) {
        val root = activity.get().window.decorView
        if (root.width == 0) return
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        file.parentFile?.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
