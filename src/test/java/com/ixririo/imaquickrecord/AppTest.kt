/*
 * Base class for the app tests. Before each test it swaps in a synchronous test WorkManager,
 * installs the device shadows, grants the microphone and notification permissions, and starts a
 * fresh OpenAPI server object whose address goes into ima.openapi.base. After each test it
 * destroys any running recording service, resets RecordingState and stops the server. Tests drive
 * the foreground service through runService, which plays the system's part by delivering queued
 * start intents. They use waitFor to let background threads finish while the main looper keeps
 * turning.
 */
package com.ixririo.imaquickrecord

import android.Manifest
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixririo.imaquickrecord.service.RecordAudioForegroundService
import com.ixririo.imaquickrecord.util.RecordingFiles
import com.ixririo.imaquickrecord.util.RecordingState
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub
import stubs.AudioDeviceStub
import stubs.ImaOpenApiStub
import stubs.MediaProjectionStub
import stubs.PlaybackCaptureStub
import stubs.TileAddRequestStub
import stubs.TileHostStub
import java.io.File

/** The host for every test: the stand-ins from stubs/, WorkManager, and a running recording service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioDeviceStub::class, TileHostStub::class, TileAddRequestStub::class, PlaybackCaptureStub::class, MediaProjectionStub::class])
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication() as ImaQuickRecordApp
    protected lateinit var api: ImaOpenApiStub
    private var service: ServiceController<RecordAudioForegroundService>? = null

    @Before
    fun startHost() {
        // SynchronousExecutor runs work on the calling thread once it is due. Initial delays still
        // hold until a test driver marks them met, so scheduled uploads stay ENQUEUED until then.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AudioDeviceStub.install()
        PlaybackCaptureStub.install()
        TileAddRequestStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // A new server is built for every test, so media uploaded in one test is not visible in
        // the next.
        api = ImaOpenApiStub(CLIENT_ID, API_KEY, mapOf(KB_ID to "录音", "kb_2" to "会议"))
        System.setProperty("ima.openapi.base", api.base)
    }

    @After
    fun stopHost() {
        service?.destroy()
        // RecordingState is a process-wide object, so a test that ends mid-recording would
        // otherwise leave it set for the next test in the same process.
        RecordingState.set(isRecording = false, isPaused = false)
        api.stop()
    }

    /**
     * Saves the same client id, key and knowledge base that the server was built with, so uploads
     * made after this call are accepted.
     */
    protected fun connect() {
        app.securePrefs.saveOpenApiCredentials(CLIENT_ID, API_KEY)
        app.securePrefs.saveKnowledgeBase(KB_ID, "录音")
    }

    /** Delivers the intents sent to RecordAudioForegroundService, as Android would. */
    protected fun runService(): RecordAudioForegroundService? {
        // Idles first, so intents posted from the main thread are queued before the loop reads
        // them.
        idle()
        while (true) {
            // Each queued start intent is taken once. Intents for other services are skipped.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != RecordAudioForegroundService::class.java.name) continue
            // One controller is kept across calls, like the single running instance Android keeps.
            // create runs only for the first intent after a stop.
            val controller = service ?: Robolectric.buildService(RecordAudioForegroundService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 0)
            // When the service has called stopSelf, the controller is destroyed and dropped, so
            // runService returns null. Tests use that null to see that the recording ended.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        idle()
        return service?.get()
    }

    /** A recording in the app's folder holding the stand-in microphone's audio. */
    protected fun recording(name: String, modified: Long = System.currentTimeMillis()): File {
        val file = File(RecordingFiles.dir(app), name)
        // Copies a bundled audio resource, so the file is non-empty and holds real content.
        // setLastModified lets a test set the order that listRecent returns.
        javaClass.getResourceAsStream("/stubs/microphone.m4a")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        file.setLastModified(modified)
        return file
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until work done on other threads has come back. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        // Up to 500 rounds of idling plus a 10 ms sleep, at least about five seconds, before the
        // test fails.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    companion object {
        const val CLIENT_ID = "test-client-01"
        const val API_KEY = "ima_sk_test_key_0123456789"
        const val KB_ID = "kb_1"

        @BeforeClass
        @JvmStatic
        fun installKeystore() = AndroidKeyStoreStub.install()
    }
}
