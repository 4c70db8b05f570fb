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
import org.robolectric.shadows.ShadowPausedSystemClock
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
        resetComposeDispatcher()
        ShadowEnvironment.addExternalDir(File(app.filesDir.parentFile, "external").path)
        // Android's download ids start at 1 (the app takes 0 for "no download"); Robolectric's start at 0.
        app.getSystemService(android.app.DownloadManager::class.java)!!.let {
            it.remove(it.enqueue(android.app.DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/"))))
        }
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
        val looper = shadowOf(Looper.getMainLooper())
        do {
            startServices()
            fireDueAlarms()
            // Advances the looper's clock and runs what is due; a task that posts itself again at once
            // (Compose's popups poll their position so) is run a bounded number of times.
            ShadowPausedSystemClock.advanceBy(Duration.ofMillis(20))
            var tasks = 0
            while (!looper.isIdle && tasks++ < 500) looper.runOneTask()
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

    /** Fires the alarms that are due, as Android does (Paho's keep-alive pings are set on the wall clock). */
    private fun fireDueAlarms() {
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        alarms.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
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

    /**
     * Plugs in [folder] as a USB stick as Android mounts one: a removable StorageVolume whose file-system UUID
     * names its mount point /storage/<uuid> (here a link to [folder], removed when the JVM exits; needs /storage
     * to be writable), then the USB attach broadcast. Returns the mount point.
     */
    fun attachUsb(folder: File): File {
        val uuid = "%04X-%04X".format((0..0xFFFF).random(), (0..0xFFFF).random())
        val storage = File("/storage")
        if (storage.mkdir()) storage.deleteOnExit()
        val mount = File(storage, uuid)
        java.nio.file.Files.createSymbolicLink(mount.toPath(), folder.absoluteFile.toPath())
        mount.deleteOnExit()
        shadowOf(app.getSystemService(android.os.storage.StorageManager::class.java)).addStorageVolume(
            org.robolectric.shadows.StorageVolumeBuilder(
                "public:$uuid", mount, "USB drive", android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED
            ).setFsUuid(uuid).setIsRemovable(true).build()
        )
        app.sendBroadcast(Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED))
        return mount
    }

    /**
     * Android's DownloadManager working on the app's latest download: fetches the request's URL, reports
     * [percent] of its size to the download provider's observers and, at 100, writes the file where the request
     * said and sends ACTION_DOWNLOAD_COMPLETE with its id. False when there is no download.
     */
    fun progressDownload(percent: Int): Boolean {
        val manager = app.getSystemService(android.app.DownloadManager::class.java)!!
        val id = latestDownload() ?: return false
        val request = shadowOf(shadowOf(manager).getRequest(id))
        val bytes = java.net.URL(request.uri.toString()).readBytes()
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = (bytes.size * percent + 99) / 100L
        request.status = if (percent < 100) android.app.DownloadManager.STATUS_RUNNING else android.app.DownloadManager.STATUS_SUCCESSFUL
        if (percent >= 100) File(request.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        app.contentResolver.notifyChange(android.net.Uri.parse("content://downloads/my_downloads"), null)
        if (percent >= 100) app.sendBroadcast(
            Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id)
        )
        return true
    }

    /** Hands [message] to the app as the map page would post it through AndroidJsBridge (the WebView runs no JS here). */
    fun postJs(message: String): Boolean {
        val web = org.koin.core.context.GlobalContext.get().get<com.tortafen.golfcar.presentation.component.WebViewViewModel>().webView
        val bridge = shadowOf(web).getJavascriptInterface("AndroidJsBridge") as? com.tortafen.golfcar.jsInterface.JsInterface ?: return false
        bridge.postMessage(message)
        return true
    }

    /** The id of the latest download the DownloadManager holds; null when none. */
    fun latestDownload(): Long? = app.getSystemService(android.app.DownloadManager::class.java)!!
        .query(android.app.DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_ID)) else null }.maxOrNull()
        }

    /**
     * Draws every shown window once, as the display does each frame: Compose lays out what changed (a TabRow's
     * tabs, say) when it is drawn, which Robolectric's looper alone doesn't do. A 1x1 canvas: only the layout counts.
     */
    fun drawFrame() = rootViews().filter { it.isShown && it.width > 0 }.forEach {
        it.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Compose's AndroidUiDispatcher.Main is one per JVM. When a test ends while its callback is queued on the main
     * looper (a background thread's state write resumes Compose's snapshot coroutine at any time), Robolectric drops
     * the callback and the dispatcher's "scheduled" flags stay set: no later test's UI recomposes or navigates.
     * Clears the flags and runs what is queued. Call before start().
     */
    fun resetComposeDispatcher() {
        val dispatcher = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            dispatcher.javaClass.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        (dispatcher as kotlinx.coroutines.CoroutineDispatcher).dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
    }
}

/** Idles the main looper until [condition] holds; false after 5 s. For tests that don't start the activity. */
fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}
