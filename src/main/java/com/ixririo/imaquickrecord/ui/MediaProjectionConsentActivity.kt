/*
 * Asks the system for screen and audio capture consent and passes a granted result to
 * RecordAudioForegroundService. onCreate reads the silent flag and lets the window appear over the
 * lock screen without dismissing it. onResume launches the consent intent once, and the result
 * callback either starts the service or reports the denial. Every path ends with a delayed finish
 * on the main-thread handler, whose pending callbacks onDestroy clears.
 */
package com.ixririo.imaquickrecord.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.service.RecordAudioForegroundService
import com.ixririo.imaquickrecord.util.InternalAudioCaptureHelper

/**
 * 前台页，用于拉起系统「屏幕/音频录制」授权。
 */
class MediaProjectionConsentActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SILENT = "silent"
    }

    /**
     * Set on the first onResume so that resuming after the system dialog closes does not launch
     * the consent request a second time.
     */
    private var launched = false
    private var silent = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Registered as a property initializer so that it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // Success needs both RESULT_OK and a non-null data intent; the code and the intent are
        // forwarded to the service unchanged.
        if (result.resultCode == RESULT_OK && data != null) {
            RecordAudioForegroundService.startInternal(
                this,
                result.resultCode,
                data
            )
        } else if (!silent) {
            // 非静默路径直接提示；静默路径改发通知
            Toast.makeText(this, R.string.internal_audio_denied, Toast.LENGTH_LONG).show()
        } else {
            postDeniedNotification()
        }
        // Runs after every outcome, so the activity never stays open once the consent dialog
        // returns.
        finishSoon(120)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra gives false, so a denial is shown as a toast.
        silent = intent?.getBooleanExtra(EXTRA_SILENT, false) == true
        // API 27 and later use the activity setters; older versions set the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // 不请求解除锁屏
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    override fun onResume() {
        super.onResume()
        if (launched) return
        launched = true
        // Unsupported devices get a toast and close without the consent dialog ever being shown.
        if (!InternalAudioCaptureHelper.isSupported()) {
            Toast.makeText(this, R.string.internal_audio_need_api29, Toast.LENGTH_LONG).show()
            finishSoon(100)
            return
        }
        try {
            projectionLauncher.launch(
                InternalAudioCaptureHelper.createScreenCaptureIntent(this)
            )
        } catch (e: Exception) {
            // A null exception message is appended as the text "null".
            Toast.makeText(
                this,
                getString(R.string.internal_audio_unavailable) + ": " + e.message,
                Toast.LENGTH_LONG
            ).show()
            finishSoon(100)
        }
    }

    private fun postDeniedNotification() {
        try {
            val text = getString(R.string.internal_audio_denied)
            val nm = getSystemService(NotificationManager::class.java) ?: return
            // Calling this again with an existing channel id does not create a duplicate channel.
            nm.createNotificationChannel(
                NotificationChannel(
                    "internal_audio_hint",
                    "内录提示",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
            val open = Intent(this, MainActivity::class.java)
            // The fixed request code, together with FLAG_UPDATE_CURRENT and the fixed notification
            // id 2004, means repeated denials replace one notification.
            val pi = PendingIntent.getActivity(
                this,
                12,
                open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val n = NotificationCompat.Builder(this, "internal_audio_hint")
                .setSmallIcon(R.drawable.ic_mic)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            nm.notify(2004, n)
        } catch (_: Exception) {
        }
    }

    private fun finishSoon(delayMs: Long) {
        handler.postDelayed(
            {
                // Skips finish when the activity is already finishing.
                if (!isFinishing) finish()
            },
            delayMs
        )
    }

    override fun onDestroy() {
        // Drops any pending finish callback so that it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
