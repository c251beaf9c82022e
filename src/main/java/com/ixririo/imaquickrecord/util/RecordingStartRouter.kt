/*
 * Routes a start request. It ignores the request while a recording is running. With internal-audio
 * capture enabled on API 29+, it opens the consent activity and passes the silent flag on.
 * Otherwise it starts the foreground recording service directly.
 */
package com.ixririo.imaquickrecord.util

import android.content.Context
import android.content.Intent
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.service.RecordAudioForegroundService
import com.ixririo.imaquickrecord.ui.MediaProjectionConsentActivity

/**
 * Single entry for starting a recording.
 * If "Internal audio" is on and API 29+, shows [MediaProjectionConsentActivity]; otherwise starts [RecordAudioForegroundService].
 */
object RecordingStartRouter {

    fun start(context: Context, silent: Boolean = false) {
        if (RecordingState.isRecording.value) return
        // If reading the app prefs throws, prefs is null and the request falls through to the
        // plain service start.
        val prefs = runCatching { ImaQuickRecordApp.instance.appPrefs }.getOrNull()
        if (prefs?.internalAudioCaptureEnabled == true && InternalAudioCaptureHelper.isSupported()) {
            val consent = Intent(context, MediaProjectionConsentActivity::class.java).apply {
                // Starting an activity from a non-Activity context, such as a service, requires a
                // new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(MediaProjectionConsentActivity.EXTRA_SILENT, silent)
            }
            context.startActivity(consent)
        } else {
            RecordAudioForegroundService.start(context)
        }
    }
}
