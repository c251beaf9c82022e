package com.ixririo.imaquickrecord.upload

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Auto-upload: a recording is marked pending in RecordingMetaStore and DelayedUploadWorker runs
 * ten minutes later, as one unique work per file name.
 */
object PendingUploadScheduler {
    const val DELAY_MS = 10 * 60 * 1000L

    fun schedule(context: Context, file: File) {
        val kb = ImaQuickRecordApp.instance.securePrefs.knowledgeBaseId
        enqueue(context, file, System.currentTimeMillis() + DELAY_MS, kb)
    }

    fun cancel(context: Context, file: File) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(file))
        ImaQuickRecordApp.instance.recordingMeta.clearPending(file)
    }

    /**
     * Moves a pending upload to the renamed file, keeping the time it had left. The meta has
     * already moved with RecordingMetaStore.migrateRename.
     */
    fun migrateRename(context: Context, oldFile: File, newFile: File) {
        val m = ImaQuickRecordApp.instance.recordingMeta.get(newFile)
        if (!m.hasPendingUpload) return
        WorkManager.getInstance(context).cancelUniqueWork(workName(oldFile))
        enqueue(context, newFile, m.pendingUploadAt, m.knowledgeBaseId)
    }

    private fun enqueue(context: Context, file: File, uploadAt: Long, knowledgeBaseId: String) {
        ImaQuickRecordApp.instance.recordingMeta.markPending(file, uploadAt, knowledgeBaseId)
        val request = OneTimeWorkRequestBuilder<DelayedUploadWorker>()
            .setInitialDelay((uploadAt - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf("path" to file.absolutePath, "fileName" to file.name))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(workName(file), ExistingWorkPolicy.REPLACE, request)
    }

    private fun workName(file: File) = "delayed_upload:${file.name}"
}
