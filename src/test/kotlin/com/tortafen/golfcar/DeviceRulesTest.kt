/*
 * Robolectric checks of three device-side rules. Utility.checkFileFromUsb finds a named file only
 * under the directory AppHost.attachUsb provides. DownloadManager turns the system download's byte
 * counts into whole-percent progress, keeps one set of listeners, and drops them when its Activity
 * ends. JsInterface turns posted strings into JsEvent values. Each test builds its fixtures in a
 * TemporaryFolder and stops Koin afterwards.
 */
package com.tortafen.golfcar

import android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import androidx.activity.ComponentActivity
import com.tortafen.downloadmanager.manager.DownloadManager
import com.tortafen.downloadmanager.manager.inteface.ProgressListener
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.jsInterface.JsEvent
import com.tortafen.golfcar.jsInterface.JsInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** The rules under the device jobs: where USB files are looked for, the download progress, the JS bridge's messages. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val host = AppHost()
    private val app = host.app

    @After
    fun tearDown() = stopKoin()

    @Test
    fun usbFilesAreLookedForAtStorageUuidOfVolumesWithAUuidOnly() {
        val stick = tmp.newFolder("stick")
        File(stick, "FenceInfo.json").writeText("{}")
        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        // Every volume points at the same stick folder, which holds the file. A miss can therefore
        // only come from where the lookup searches, never from the file being absent. The
        // file-system UUID is set only when one is given.
        fun volume(id: String, uuid: String?) = StorageVolumeBuilder(id, stick, id, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .apply { if (uuid != null) setFsUuid(uuid) }.build()

        // Neither a volume without a file-system UUID nor one with a UUID but mounted elsewhere is looked in.
        storage.addStorageVolume(volume("emulated;0", null))
        storage.addStorageVolume(volume("public:ABCD-0001", "ABCD-0001"))
        assertNull(Utility.checkFileFromUsb(app, "FenceInfo.json"))

        // The file is found only once the stick is attached where the lookup searches. The result
        // is the mount's path, a slash and the file name.
        val mount = host.attachUsb(stick)
        try {
            assertEquals("${mount.path}/FenceInfo.json", Utility.checkFileFromUsb(app, "FenceInfo.json"))
            assertNull(Utility.checkFileFromUsb(app, "LocalRouteInfo.json"))
        } finally {
            // Runs even when an assertion fails, so no later test finds a stick left attached.
            mount.delete()
        }
    }

    @Test
    fun downloadProgressIsTheWholePercentOfTheBytesSoFar() {
        val updates = mutableListOf<Triple<Int, Long, Long>>()
        // Filled in by onPreExecute with the system download's id, which is the only way to reach
        // its shadow request.
        var id = -1L
        val manager = DownloadManager().setDownloadUrl("http://127.0.0.1:8089/files/golfcar_1.0.5.apk")
            .setFileName("golfcar_1.0.5.apk")
            .setListener(object : ProgressListener {
                override fun onPreExecute(reference: Long) { id = reference }
                override fun onProgressUpdate(progress: Int, downloadSize: Long, totalSize: Long) {
                    updates += Triple(progress, downloadSize, totalSize)
                }
                override fun onDownloadDone(filePath: String) {}
            })
        manager.startDownload(app, tmp.root.path)
        // Robolectric's DownloadManager shadow keeps the enqueued request. The byte counts set on
        // it are what the app reads back when it queries the download.
        val request = shadowOf(shadowOf(app.getSystemService(android.app.DownloadManager::class.java)).getRequest(id))
        fun report(soFar: Long, total: Long): Int {
            request.bytesSoFar = soFar
            request.totalSize = total
            // The manager re-reads progress when this downloads URI changes. Its observer runs
            // only once the main looper is idled on the next line.
            app.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads"), null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(soFar to total, updates.last().let { it.second to it.third })
            return updates.last().first
        }

        // An unknown total of -1, and a total of 0, both give 0 rather than a division result.
        assertEquals(0, report(0, -1)) // size not known yet
        assertEquals(0, report(0, 0))
        // Percent is truncated, not rounded: 1/3 is 33.3 and gives 33, and 49,151/49,152 is 99.998
        // and gives 99. So 100 appears only when every byte has arrived.
        assertEquals(33, report(1, 3))
        assertEquals(99, report(49_151, 49_152))
        assertEquals(100, report(49_152, 49_152))
        // Units step by 1024. 1023 stays in bytes with a thousands separator, 1536 becomes 1.5 KB,
        // 48 shl 20 becomes 48 MB and 2 shl 30 becomes 2 GB. Whole values show no decimals.
        assertEquals(
            listOf("1,023 Byte(s)", "1 KB", "1.5 KB", "48 MB", "2 GB"),
            listOf(1023L, 1024L, 1536L, 48L shl 20, 2L shl 30).map(manager::formatByUnit)
        )
    }

    /** Started twice from an Activity whose lifecycle it observes: one receiver and observer at a time, none once it ends. */
    @Test
    fun aSecondDownloadReplacesTheFirstsListenersAndTheActivitysEndRemovesThem() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val resolver = activity.get().contentResolver
        val manager = DownloadManager().setDownloadUrl("http://127.0.0.1:8089/files/golfcar_1.0.5.apk").setFileName("golfcar_1.0.5.apk")
        activity.get().lifecycle.addObserver(manager)
        fun listeners() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(ACTION_DOWNLOAD_COMPLETE) } to
            shadowOf(resolver).getContentObservers(Uri.parse("content://downloads/my_downloads")).size
        // The second start must replace the first start's receiver and content observer, or the
        // pair would read (2, 2).
        repeat(2) { manager.startDownload(activity.get(), tmp.root.path) }
        assertEquals(1 to 1, listeners())
        // Pause, stop and destroy reach the manager as a lifecycle observer, and it must
        // unregister both listeners.
        activity.pause().stop().destroy()
        assertEquals(0 to 0, listeners())
    }

    @Test
    fun jsMessagesOtherThanMapReadyAreUnknownWithTheirText() {
        val events = mutableListOf<JsEvent>()
        val bridge = JsInterface { events += it }
        // Only the exact object whose type is MapReady maps to JsEvent.MapReady. Another type, the
        // right value under another key, and bare text each become Unknown holding the message
        // unchanged, in posting order.
        listOf("""{"type":"MapReady"}""", """{"type":"RouteDrawn"}""", """{"kind":"MapReady"}""", "MapReady")
            .forEach(bridge::postMessage)
        assertEquals(
            listOf(
                JsEvent.MapReady, JsEvent.Unknown("""{"type":"RouteDrawn"}"""),
                JsEvent.Unknown("""{"kind":"MapReady"}"""), JsEvent.Unknown("MapReady")
            ),
            events
        )
    }
}
