package com.ixririo.imaquickrecord.service

import android.app.Notification
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.util.RecordingFiles
import com.ixririo.imaquickrecord.util.RecordingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordAudioForegroundServiceTest : AppTest() {
    private fun notification(service: RecordAudioForegroundService): Notification =
        shadowOf(service).lastForegroundNotification

    private fun actions(n: Notification) = n.actions.map { it.title.toString() }

    private fun record() {
        RecordAudioForegroundService.start(app)
        runService()
        RecordAudioForegroundService.stop(app)
        runService()
    }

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
        runService()
        assertTrue(RecordingState.isPaused.value)
        n = notification(service)
        assertEquals(str(R.string.notification_paused), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(str(R.string.notification_resume), actions(n)[0])

        RecordAudioForegroundService.resume(app)
        runService()
        assertFalse(RecordingState.isPaused.value)
        RecordAudioForegroundService.stop(app)
        assertEquals(null, runService())
        assertFalse(RecordingState.isRecording.value)
        val files = RecordingFiles.listRecent(app)
        assertEquals(1, files.size)
        assertTrue(files[0].name.endsWith(".m4a") && files[0].length() > 0)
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

        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(info.id)
        waitFor("the delayed upload") { work(file.name).single().state == WorkInfo.State.SUCCEEDED }
        assertTrue(app.uploadHistory.isUploaded(file))
        assertFalse(app.recordingMeta.get(file).hasPendingUpload)
        assertTrue(api.knowledge(KB_ID).single().bytes!!.contentEquals(file.readBytes()))
    }

    @Test
    fun stopWithoutCredentialsOrAutoUploadSchedulesNothing() {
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

    @Test
    fun internalAudioWithoutAProjectionEndsWithItsMessage() {
        RecordAudioForegroundService.startInternal(app, android.app.Activity.RESULT_OK, android.content.Intent())
        assertEquals(null, runService())
        assertFalse(RecordingState.isRecording.value)
        assertEquals(str(R.string.internal_audio_unavailable), toast())
        assertTrue(RecordingFiles.listRecent(app).isEmpty())
    }
}
