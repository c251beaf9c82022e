/*
 * Shows a dialog, which can also appear over the lock screen, asking whether to stop the
 * recording. If nothing is recording when it opens, the activity finishes at once. The positive
 * button asks the recording service to stop and then finishes. Cancel, back and a tap outside all
 * finish without stopping.
 */
package com.ixririo.imaquickrecord.ui

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.service.RecordAudioForegroundService
import com.ixririo.imaquickrecord.util.RecordingState

class ConfirmStopActivity : AppCompatActivity() {

    private var dialog: AlertDialog? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Allow showing over lock screen and turn screen on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Show over the keyguard without dismissing it
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        val recording = RecordingState.isRecording.value
        // Recording may have stopped between the double tap and this launch, so no dialog is
        // needed.
        if (!recording) {
            finish()
            return
        }

        // Every dialog exit ends the activity, and only the positive button stops the service.
        // Exceptions from the stop call are swallowed so the activity still finishes.
        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.confirm_stop_title)
            .setMessage(R.string.confirm_stop_message)
            .setPositiveButton(R.string.confirm_stop_ok) { _, _ ->
                try { RecordAudioForegroundService.stop(this) } catch (_: Exception) {}
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .setCancelable(true)
            .create()
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.show()
    }

    override fun onDestroy() {
        // Dismisses a still-open dialog when the activity is destroyed, ignoring any error.
        try { dialog?.dismiss() } catch (_: Exception) {}
        dialog = null
        super.onDestroy()
    }
}
