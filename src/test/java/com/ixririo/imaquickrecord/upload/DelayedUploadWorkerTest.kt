/*
 * Runs DelayedUploadWorker directly, with a fileName input, through the WorkManager test builder
 * to check when it skips, fails or uploads, and to which base.
 */
package com.ixririo.imaquickrecord.upload

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class DelayedUploadWorkerTest : AppTest() {
    private fun run(file: File): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<DelayedUploadWorker>(app)
            .setInputData(workDataOf("fileName" to file.name))
            .build()
            .doWork()
    }

    @Test
    fun skipsWhatIsNoLongerPendingAndFailsWithoutCredentials() {
        val file = recording("a.m4a")
        // A file with no pending upload is a success with nothing sent, and an archived pending
        // file is skipped the same way.
        assertEquals(ListenableWorker.Result.success(), run(file))

        app.recordingMeta.markPending(file, 1L, KB_ID)
        app.recordingMeta.setArchived(file, true)
        connect()
        assertEquals(ListenableWorker.Result.success(), run(file))
        assertTrue(api.media.isEmpty())

        app.recordingMeta.setArchived(file, false)
        app.recordingMeta.markPending(file, 1L, KB_ID)
        // Without credentials the worker fails and clears the pending flag; once queued work runs,
        // it shows a toast asking for a knowledge base.
        app.securePrefs.clearCredentials()
        assertEquals(ListenableWorker.Result.failure(), run(file))
        assertFalse(app.recordingMeta.get(file).hasPendingUpload)
        idle()
        assertEquals(str(R.string.need_kb_for_upload), toast())
    }

    @Test
    fun uploadsToTheKnowledgeBaseChosenWhenItWasScheduled() {
        connect()
        val file = recording("a.m4a")
        // The upload lands in kb_2, the base passed to markPending, and marks the file uploaded
        // and no longer pending.
        app.recordingMeta.markPending(file, 1L, "kb_2")
        assertEquals(ListenableWorker.Result.success(), run(file))
        assertEquals(1, api.knowledge("kb_2").size)
        assertTrue(app.uploadHistory.isUploaded(file))
        assertFalse(app.recordingMeta.get(file).hasPendingUpload)
    }
}
