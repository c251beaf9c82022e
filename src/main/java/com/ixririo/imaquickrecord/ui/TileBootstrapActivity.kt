/*
 * Runs a short-lived screen that a tile launches to start or stop recording, possibly over the
 * lock screen. onCreate reads the silent extra and sets the window flags, onResume posts
 * runBootstrap once, and runBootstrap either stops the foreground service or checks the microphone
 * permission and hands off to RecordingStartRouter. Feedback goes out as toasts, unless silent,
 * and as one replaceable notification that opens MainActivity. Every path ends by posting a
 * delayed finish on the shared main-thread handler, whose queued callbacks onDestroy discards.
 */
package com.ixririo.imaquickrecord.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.service.RecordAudioForegroundService
import com.ixririo.imaquickrecord.util.InternalAudioCaptureHelper
import com.ixririo.imaquickrecord.util.RecordingStartRouter
import com.ixririo.imaquickrecord.util.RecordingState

/**
 * 由磁贴启动，用于开始或停止录音，锁屏时也可显示并点亮屏幕。
 * 出错时通过 Toast + 通知提示。
 */
class TileBootstrapActivity : AppCompatActivity() {
    /**
     * Carries the start post, the 900 ms recording check and the delayed finish, so onDestroy can
     * cancel all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    /**
     * When true, toasts are suppressed and hints go only to the notification; the stop path also
     * finishes after 80 ms instead of 200.
     */
    private var silent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        silent = intent?.getBooleanExtra(EXTRA_SILENT, false) == true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Clearing the dismiss flag keeps the keyguard in place, so the activity shows over the
        // lock screen without unlocking it.
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // onResume can run again, for example after the screen turns on or MainActivity returns,
        // so this flag limits the bootstrap to one run per instance.
        if (started) return
        started = true
        // Posting defers the work until onResume has returned.
        handler.post { runBootstrap() }
    }

    private fun runBootstrap() {
        // An intent without an action is treated as a start request.
        val action = intent?.action ?: "com.ixririo.imaquickrecord.action.START"
        // TOGGLE stops only while recording; a TOGGLE with isRecording false falls through to the
        // start path below.
        if (action == "com.ixririo.imaquickrecord.action.STOP" ||
            (action == "com.ixririo.imaquickrecord.action.TOGGLE" && RecordingState.isRecording.value)
        ) {
            try {
                // A stop failure is only logged; the activity still finishes.
                RecordAudioForegroundService.stop(this)
            } catch (t: Exception) {
                Log.e(TAG, "stop from tile failed", t)
            }
            finishSoon(if (silent) 80 else 200)
            return
        }
        // Without RECORD_AUDIO, silent mode only posts a notification, while the visible mode
        // shows a toast and opens MainActivity in a new task.
        if (!hasMicPermission()) {
            val msg = getString(R.string.need_mic)
            if (silent) {
                postOpenAppNotification(msg)
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            finishSoon(200)
            return
        }
        // Any exception from the preference read or the support check counts as not planned. When
        // internal capture is planned, the start toast and the 900 ms recording check below are
        // both skipped.
        val internalPlanned = runCatching {
            ImaQuickRecordApp.instance.appPrefs.internalAudioCaptureEnabled &&
                InternalAudioCaptureHelper.isSupported()
        }.getOrDefault(false)

        try {
            if (!silent && !internalPlanned) {
                Toast.makeText(this, R.string.tile_start_retry, Toast.LENGTH_SHORT).show()
            }
            RecordingStartRouter.start(this, silent = silent)
            if (!internalPlanned) {
                if (silent) {
                    // If isRecording is still false 900 ms after the start request, the user is
                    // pointed to open the app; this silent branch only notifies, the other also
                    // shows a toast.
                    handler.postDelayed({
                        if (!RecordingState.isRecording.value) {
                            val hint = getString(R.string.tile_need_open_app)
                            postOpenAppNotification(hint)
                        }
                    }, 900)
                } else {
                    handler.postDelayed({
                        if (!RecordingState.isRecording.value) {
                            val hint = getString(R.string.tile_need_open_app)
                            Toast.makeText(applicationContext, hint, Toast.LENGTH_LONG).show()
                            postOpenAppNotification(hint)
                        }
                    }, 900)
                }
            }
            // Both finish after the 900 ms check, which onDestroy would otherwise drop.
            finishSoon(if (silent) 1000 else FINISH_DELAY_MS)
        } catch (t: Exception) {
            Log.e(TAG, "start from tile failed", t)
            handleStartFailure(t)
        }
    }

    private fun handleStartFailure(t: Exception) {
        val reason = t.message.orEmpty()
        // Maps a start exception to a hint: a SecurityException or IllegalStateException, or a
        // message containing "FGS", "microphone" or "ForegroundServiceStartNotAllowed" in any
        // case, gives tile_need_open_app; anything else, e.g. another exception type with message
        // "busy", gives "无法从磁贴开始录音: busy".
        val friendly = when {
            reason.contains("ForegroundServiceStartNotAllowed", ignoreCase = true) ||
                reason.contains("FGS", ignoreCase = true) ||
                reason.contains("microphone", ignoreCase = true) ||
                t is SecurityException ||
                t is IllegalStateException -> getString(R.string.tile_need_open_app)
            else -> "无法从磁贴开始录音: $reason"
        }
        if (!silent) {
            Toast.makeText(this, friendly, Toast.LENGTH_LONG).show()
        }
        // The notification is posted even when the toast was shown, so the hint outlasts the
        // activity.
        postOpenAppNotification(friendly)
        finishSoon(200)
    }

    private fun postOpenAppNotification(msg: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // Creating a channel with an id that already exists does not add a second one, so
            // repeating it for each hint leaves a single channel.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_HINT, "磁贴提示", NotificationManager.IMPORTANCE_HIGH)
            )
            // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent for the same request code
            // and intent instead of creating another.
            val open = PendingIntent.getActivity(
                this,
                9,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(this, CHANNEL_HINT)
                .setSmallIcon(R.drawable.ic_mic)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // The fixed id makes each new hint replace the previous one rather than stack.
            nm.notify(HINT_ID, notification)
        } catch (_: Exception) {
        }
    }

    private fun finishSoon(delayMs: Long) {
        handler.postDelayed({
            // Skips finish when the activity is already finishing by other means.
            if (!isFinishing) finish()
        }, delayMs)
    }

    override fun onDestroy() {
        // Drops the pending finish and the 900 ms check, so neither runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * Intent extra key read in onCreate; when it is absent, the activity is not silent.
         */
        const val EXTRA_SILENT = "silent"
        private const val TAG = "TileBootstrap"
        private const val FINISH_DELAY_MS = 1200L
        private const val CHANNEL_HINT = "tile_hint"
        private const val HINT_ID = 2002
    }
}
