/*
 * Drives RecordAudioForegroundService through the same static start, pause, resume and stop calls
 * the app uses, with runService delivering each intent. It checks the foreground notification's
 * title, text and actions, and that a stopped recording leaves one .m4a file. It also checks that
 * auto-upload schedules a unique delayed_upload work that the test driver can release early. The
 * last test shows that internal audio capture goes through the media projection consent and ends
 * both on stop and when the projection itself stops.
 */
package com.ixririo.imaquickrecord.service

import android.app.Activity
import android.app.Notification
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.ui.MediaProjectionConsentActivity
import com.ixririo.imaquickrecord.util.RecordingFiles
import com.ixririo.imaquickrecord.util.RecordingStartRouter
import com.ixririo.imaquickrecord.util.RecordingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.PlaybackCaptureStub

class RecordAudioForegroundServiceTest : AppTest() {
    private fun notification(service: RecordAudioForegroundService): Notification =
        shadowOf(service).lastForegroundNotification

    private fun actions(n: Notification) = n.actions.map { it.title.toString() }

    /**
     * One full start-then-stop cycle, which leaves one finished recording.
     */
    private fun record() {
        RecordAudioForegroundService.start(app)
        runService()
        RecordAudioForegroundService.stop(app)
        runService()
    }

    /**
     * Looks up the work under the same name PendingUploadScheduler builds: delayed_upload:
     * followed by the file name.
     */
    private fun work(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork("delayed_upload:$name").get()

    @Test
    fun pauseResumeAndStopMakeOneFile() {
        RecordAudioForegroundService.start(app)
        val service = runService()!!
        assertTrue(RecordingState.isRecording.value)
        var n = notification(service)
        assertEquals(str(R.string.notification_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(str(R.string.notification_text), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(str(R.string.notification_pause), str(R.string.notification_stop)), actions(n))

        // The notification's own pause action reaches the service.
        shadowOf(n.actions[0].actionIntent).savedIntent.let { app.startService(it) }
        // Delivering the saved intent makes the pause take the same path as a tap on the
        // notification.
        runService()
        assertTrue(RecordingState.isPaused.value)
        n = notification(service)
        assertEquals(str(R.string.notification_paused), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(str(R.string.notification_resume), actions(n)[0])

        RecordAudioForegroundService.resume(app)
        runService()
        assertFalse(RecordingState.isPaused.value)
        RecordAudioForegroundService.stop(app)
        // runService returns null because the service stopped itself after the stop intent.
        assertEquals(null, runService())
        assertFalse(RecordingState.isRecording.value)
        val files = RecordingFiles.listRecent(app)
        assertEquals(1, files.size)
        assertTrue(files[0].name.endsWith(".m4a") && files[0].length() > 0)
        // No credentials were saved, so no upload work exists for the file.
        assertTrue(work(files[0].name).isEmpty())
    }

    @Test
    fun stopWithAutoUploadSchedulesTheUploadThatTheWorkerSends() {
        connect()
        app.securePrefs.autoUpload = true
        record()
        val file = RecordingFiles.listRecent(app).single()
        assertEquals(str(R.string.upload_scheduled_10m), toast())
        val meta = app.recordingMeta.get(file)
        assertTrue(meta.hasPendingUpload && meta.knowledgeBaseId == KB_ID)
        val info = work(file.name).single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)

        // Marking the initial delay as met skips the ten-minute wait. waitFor then keeps the
        // looper turning until the work reports SUCCEEDED.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(info.id)
        waitFor("the delayed upload") { work(file.name).single().state == WorkInfo.State.SUCCEEDED }
        assertTrue(app.uploadHistory.isUploaded(file))
        // A successful run clears the pending mark and records the upload in the history.
        assertFalse(app.recordingMeta.get(file).hasPendingUpload)
        assertTrue(api.knowledge(KB_ID).single().bytes!!.contentEquals(file.readBytes()))
    }

    @Test
    fun stopWithoutCredentialsOrAutoUploadSchedulesNothing() {
        // The first cycle has auto-upload on but no credentials. The second has credentials but
        // auto-upload off. Neither may leave a pending mark or any work.
        app.securePrefs.autoUpload = true
        record()
        connect()
        app.securePrefs.autoUpload = false
        record()
        for (file in RecordingFiles.listRecent(app)) {
            assertFalse(app.recordingMeta.get(file).hasPendingUpload)
            assertTrue(work(file.name).isEmpty())
        }
    }

    /** The consent screen as the router opens it, answered by the user with [result]. */
    private fun consent(result: Int) {
        // With internal audio enabled, the router opens MediaProjectionConsentActivity instead of
        // starting the service. The test answers the result request that this activity starts.
        RecordingStartRouter.start(app)
        val activity = Robolectric.buildActivity(MediaProjectionConsentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, Intent())
    }

    @Test
    fun internalAudioIsCapturedThroughTheConsentUntilStopOrTheProjectionEnds() {
        app.appPrefs.internalAudioCaptureEnabled = true
        consent(Activity.RESULT_CANCELED)
        assertEquals(str(R.string.internal_audio_denied), toast())
        // A denied consent starts no service.
        assertEquals(null, runService())

        consent(Activity.RESULT_OK)
        val service = runService()!!
        assertEquals(str(R.string.notification_title_internal), notification(service).extras.getString(Notification.EXTRA_TITLE))
        val file = RecordingFiles.listRecent(app).single()
        waitFor("the played audio") { file.length() > 44 }
        RecordAudioForegroundService.pause(app)
        runService()
        assertTrue(RecordingState.isPaused.value)
        // While paused the played audio is dropped.
        Thread.sleep(100)
        // The first sleep lets writes queued before the pause finish. The size must then hold for
        // the next 300 ms.
        val size = file.length()
        Thread.sleep(300)
        assertEquals(size, file.length())
        RecordAudioForegroundService.resume(app)
        runService()
        waitFor("the played audio again") { file.length() > size }
        RecordAudioForegroundService.stop(app)
        assertEquals(null, runService())
        assertFalse(RecordingState.isRecording.value)

        consent(Activity.RESULT_OK)
        runService()
        // Ending the projection from outside must stop the recording without any stop intent. It
        // shows its own toast and leaves a second file.
        PlaybackCaptureStub.projection!!.stop()
        waitFor("the end of the recording") { !RecordingState.isRecording.value }
        assertEquals(str(R.string.internal_audio_projection_ended), toast())
        assertEquals(2, RecordingFiles.listRecent(app).size)
    }
}
