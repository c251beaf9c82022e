/*
 * Uploads one recording in the background when its delayed-upload work runs. The input names the
 * recording by absolute path or by file name under recordings, and doWork checks its metadata, the
 * file, the upload history and the stored credentials before calling ImaUploader. Once the
 * metadata shows a pending, unarchived upload, every outcome clears the pending flag. Failures
 * return Result.failure, which WorkManager does not retry.
 */
package com.ixririo.imaquickrecord.upload

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.ima.ImaUploader
import java.io.File

class DelayedUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val path = inputData.getString("path")
        val fileName = inputData.getString("fileName")
        if (path.isNullOrBlank() && fileName.isNullOrBlank()) {
            return Result.failure()
        }

        // A non-blank path wins; otherwise the name is resolved under filesDir/recordings.
        val file = if (!path.isNullOrBlank()) File(path) else File(ImaQuickRecordApp.instance.filesDir, "recordings/$fileName")
        val meta = ImaQuickRecordApp.instance.recordingMeta
        val uploadHistory = ImaQuickRecordApp.instance.uploadHistory
        val prefs = ImaQuickRecordApp.instance.securePrefs

        val fileMeta = when {
            // Metadata is looked up by file when it exists, falling back to the name so that a
            // missing file's metadata can still be found.
            file.exists() -> meta.get(file)
            fileName != null -> meta.getByName(fileName)
            else -> null
        }

        // No metadata means there is nothing to upload, which counts as success.
        if (fileMeta == null) {
            return Result.success()
        }
        if (!fileMeta.hasPendingUpload || fileMeta.archived) {
            Log.i(
                TAG,
                "Skip delayed upload (pending=${fileMeta.hasPendingUpload}, archived=${fileMeta.archived})",
            )
            return Result.success()
        }
        // A missing or zero-length file cannot be uploaded, so its pending flag is dropped.
        if (!file.exists() || file.length() <= 0L) {
            meta.clearPending(file)
            return Result.success()
        }
        if (uploadHistory.isUploaded(file)) {
            meta.clearPending(file)
            return Result.success()
        }
        if (!prefs.hasCredentials()) {
            Log.w(TAG, "No credentials at delayed upload time")
            meta.clearPending(file)
            toast(applicationContext.getString(R.string.need_kb_for_upload))
            return Result.failure()
        }
        return try {
            val result = ImaUploader(
                clientId = prefs.clientId,
                apiKey = prefs.apiKey,
                knowledgeBaseId = fileMeta.knowledgeBaseId.ifBlank { prefs.knowledgeBaseId },
                cacheDir = applicationContext.cacheDir,
            ).uploadAudio(file)
            uploadHistory.markUploaded(file, result)
            meta.clearPending(file)
            toast(applicationContext.getString(R.string.upload_ok_auto))
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Delayed upload failed", e)
            meta.clearPending(file)
            toast(applicationContext.getString(R.string.upload_fail, e.message ?: "unknown"))
            Result.failure()
        }
    }

    private fun toast(msg: String) {
        // doWork does not run on the main thread, and a toast needs a Looper, so it is posted to
        // the main one.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val TAG = "DelayedUploadWorker"
    }
}
