/*
 * Drives the app's main recording screen. One button starts, pauses or resumes recording through
 * RecordAudioForegroundService, and a long press asks for confirmation before stopping. The screen
 * never tracks recording itself: it collects RecordingState's isRecording and isPaused flows as
 * pairs and hands each pair to updateUi, which recolors the mic, runs or stops the pulse ring and
 * drives a local elapsed-time clock. That clock keeps a banked total plus the start instant of the
 * running stretch, taken from the monotonic elapsedRealtime, and a main-thread handler redraws its
 * label. RecordingListController owns the file list, and the list is refreshed when recording goes
 * from running to stopped.
 */
package com.ixririo.imaquickrecord.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.databinding.ActivityMainBinding
import com.ixririo.imaquickrecord.service.RecordAudioForegroundService
import com.ixririo.imaquickrecord.util.RecordingState

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var listController: RecordingListController

    /**
     * Kept so stopPulse can cancel it and startPulse can skip when it is already running; it is
     * null whenever no pulse is shown.
     */
    private var pulseAnimator: ObjectAnimator? = null

    /**
     * True only between resumeTimer and the next pauseTimer, resetTimer or stopTimer; while true,
     * the label adds the live stretch since runningSinceElapsedRealtime to elapsedBaseMs.
     */
    private var timerRunning = false
    // Starts from the recording's own length, so a recreated screen does not count from 00:00.
    private var elapsedBaseMs = RecordingState.elapsedMs
    /**
     * The elapsedRealtime reading at the last resumeTimer, meaningful only while timerRunning.
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
     */
    private var runningSinceElapsedRealtime = 0L
    private val tickHandler = Handler(Looper.getMainLooper())
    /**
     * Redraws the label and reposts itself every 250 ms while the timer runs, so the shown seconds
     * trail the real value by at most about a quarter second.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            updateElapsedLabel()
            if (timerRunning) tickHandler.postDelayed(this, 250L)
        }
    }

    /**
     * The last isRecording value seen, so the collector can spot the true-to-false edge; it starts
     * false, so the first emission never triggers a refresh.
     */
    private var wasRecording = false
    /**
     * Limits the missing-credentials toast to once per activity instance instead of every
     * onResume.
     */
    private var nudgedConnect = false

    /**
     * Created as a field initializer because result launchers must be registered before the
     * activity is started. Recording starts only if the microphone and, on Android 13 and later,
     * notification permission both end up granted.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            // A permission granted before is not asked again, so it is missing from the result.
            val mic = result[Manifest.permission.RECORD_AUDIO]
                ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            // Before Android 13, posting notifications needs no runtime grant, so it counts as
            // granted.
            val notif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result[Manifest.permission.POST_NOTIFICATIONS]
                    ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            } else {
                true
            }
            if (mic && notif) {
                RecordAudioForegroundService.start(this)
            } else {
                Toast.makeText(this, R.string.need_mic, Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        binding.btnRecord.setOnClickListener { onPrimaryTap() }
        // Returning true consumes the long press, so the click listener does not also fire on
        // release.
        binding.btnRecord.setOnLongClickListener {
            onPrimaryLongPress()
            true
        }

        // The controller must exist before the collector below starts, because that collector
        // calls refresh on it.
        listController = RecordingListController(
            activity = this,
            recyclerView = binding.rvFiles,
            emptyView = binding.tvEmpty,
            tabLayout = binding.tabList,
            listTitle = binding.tvListTitle,
            selectModeButton = binding.btnSelectMode,
            batchBar = binding.batchBar,
            selectAllButton = binding.btnSelectAll,
            batchDeleteButton = binding.btnBatchDelete
        )
        listController.attach()

        // 录音结束时刷新列表
        lifecycleScope.launch {
            // combine emits whenever either flow changes, once both have a value, so a pause
            // toggle alone still reaches updateUi. Example: the pair (true,false) followed by
            // (true,true) repaints as paused without a refresh, and a later (false,false)
            // refreshes the list because wasRecording was true.
            combine(
                RecordingState.isRecording,
                RecordingState.isPaused
            ) { r, p -> r to p }.collect { (running, paused) ->
                if (wasRecording && !running) {
                    listController.refresh()
                }
                // Stored only after the edge check, so the check compares against the previous
                // emission.
                wasRecording = running
                updateUi(running, paused)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.action_lock_setup -> {
                startActivity(Intent(this, LockScreenSetupActivity::class.java))
                true
            }
            R.id.action_about -> {
                showAboutDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showAboutDialog() {
        // Any failure reading package info falls back to "?" and 0 rather than blocking the
        // dialog.
        val info = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            null
        }
        val versionName = info?.versionName ?: "?"
        // longVersionCode exists from Android P onward; older releases only offer the deprecated
        // int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info?.longVersionCode?.toInt() ?: 0
        } else {
            @Suppress("DEPRECATION")
            info?.versionCode ?: 0
        }
        val header = getString(R.string.about_version, versionName, versionCode)
        val guide = getString(R.string.about_guide).trim()
        val footer = getString(R.string.contact_author)
        val msg = "$header\n\n$guide\n\n$footer"
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Repaints from the flows' current values on every return to the screen, without waiting
        // for the collector to emit.
        updateUi(RecordingState.isRecording.value, RecordingState.isPaused.value)
        if (!nudgedConnect && !ImaQuickRecordApp.instance.securePrefs.hasCredentials()) {
            nudgedConnect = true
            Toast.makeText(this, R.string.need_connect_ima, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        stopPulse()
        stopTimer()
        super.onDestroy()
    }

    /**
     * A tap cycles idle to recording, recording to paused, and paused back to recording; stopping
     * is left to the long press, so a stray tap cannot end a recording.
     */
    private fun onPrimaryTap() {
        val running = RecordingState.isRecording.value
        if (!running) {
            ensurePermissionsAndStart()
        } else if (RecordingState.isPaused.value) {
            RecordAudioForegroundService.resume(this)
        } else {
            RecordAudioForegroundService.pause(this)
        }
    }

    /**
     * When idle, a long press gives haptic feedback and does nothing else.
     */
    private fun onPrimaryLongPress() {
        if (!RecordingState.isRecording.value) {
            binding.btnRecord.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            return
        }
        binding.btnRecord.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_stop_title)
            .setMessage(R.string.confirm_stop_message)
            .setPositiveButton(R.string.confirm_stop_ok) { _, _ ->
                RecordAudioForegroundService.stop(this)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Asks only for the permissions not yet granted. When none are missing, the service starts at
     * once; otherwise permissionLauncher's callback decides.
     */
    private fun ensurePermissionsAndStart() {
        val need = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            need.add(Manifest.permission.RECORD_AUDIO)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                need.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (need.isNotEmpty()) {
            permissionLauncher.launch(need.toTypedArray())
        } else {
            RecordAudioForegroundService.start(this)
        }
    }

    /**
     * Each branch sets text, colors and icon, then the pulse and timer: paused freezes the clock,
     * recording resumes it and idle zeroes it. Each helper is guarded or idempotent, so repeated
     * emissions and onResume repaints do no harm.
     */
    private fun updateUi(recording: Boolean, paused: Boolean) {
        when {
            recording && paused -> {
                binding.tvStatus.setText(R.string.status_paused)
                binding.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.panel_mic_paused))
                binding.tvGestureHint.setText(R.string.home_gesture_paused)
                binding.ivRecordIcon.setImageResource(R.drawable.ic_play)
                setMicColor(ContextCompat.getColor(this, R.color.panel_mic_paused))
                stopPulse()
                pauseTimer()
            }
            recording -> {
                binding.tvStatus.setText(R.string.status_recording)
                binding.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.recording_red))
                binding.tvGestureHint.setText(R.string.home_gesture_recording)
                binding.ivRecordIcon.setImageResource(R.drawable.ic_pause)
                setMicColor(ContextCompat.getColor(this, R.color.panel_mic_rec))
                startPulse()
                resumeTimer()
            }
            else -> {
                binding.tvStatus.setText(R.string.status_idle)
                binding.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.idle_gray))
                binding.tvGestureHint.setText(R.string.home_gesture_idle)
                binding.ivRecordIcon.setImageResource(R.drawable.ic_mic)
                setMicColor(ContextCompat.getColor(this, R.color.panel_mic_idle))
                stopPulse()
                resetTimer()
            }
        }
        // The icon is tinted white in every state, after its image has been swapped.
        binding.ivRecordIcon.imageTintList =
            ContextCompat.getColorStateList(this, R.color.white)
        updateElapsedLabel()
    }

    private fun setMicColor(color: Int) {
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        binding.micCircle.background = bg
    }

    private fun startPulse() {
        // This guard keeps repeated recording emissions from stacking animators.
        if (pulseAnimator?.isRunning == true) return
        val target = binding.viewPulseRing
        target.visibility = View.VISIBLE

        // The ring grows from 85% to 115% while fading from 0.9 to 0.15 alpha over 900 ms, then
        // RESTART snaps it back, giving an outward ripple.
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.85f, 1.15f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.85f, 1.15f)
        val alpha = PropertyValuesHolder.ofFloat("alpha", 0.9f, 0.15f)

        val anim = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY, alpha).apply {
            duration = 900
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = AccelerateDecelerateInterpolator()
        }
        anim.start()
        pulseAnimator = anim
    }

    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        val target = binding.viewPulseRing
        // Also cancels any view-property animation, then resets scale and alpha to 1. INVISIBLE
        // hides the ring but keeps its layout space.
        target.animate().cancel()
        target.scaleX = 1f
        target.scaleY = 1f
        target.alpha = 1f
        target.visibility = View.INVISIBLE
    }

    private fun resumeTimer() {
        if (timerRunning) return
        // Only the start instant changes and the banked total stays, so a resume continues from
        // where the pause left off.
        runningSinceElapsedRealtime = SystemClock.elapsedRealtime()
        timerRunning = true
        // Removing first ensures only one tick chain is ever queued.
        tickHandler.removeCallbacks(tickRunnable)
        tickHandler.post(tickRunnable)
    }

    private fun pauseTimer() {
        if (timerRunning) {
            val now = SystemClock.elapsedRealtime()
            // Folds the running stretch into the base. Example: with a base of 5000, a resume at
            // realtime 100000 and a pause at 112500, the base becomes 17500 and the label reads
            // 00:17.
            elapsedBaseMs += (now - runningSinceElapsedRealtime)
            timerRunning = false
            tickHandler.removeCallbacks(tickRunnable)
        }
    }

    /**
     * Used for the idle state: it also zeroes the base, so the next recording counts from 00:00
     * whatever the initial value was.
     */
    private fun resetTimer() {
        timerRunning = false
        elapsedBaseMs = 0L
        runningSinceElapsedRealtime = 0L
        tickHandler.removeCallbacks(tickRunnable)
        binding.tvElapsed.text = "00:00"
    }

    /**
     * Only halts ticking, which onDestroy needs. Unlike pauseTimer, it does not bank the running
     * stretch.
     */
    private fun stopTimer() {
        timerRunning = false
        tickHandler.removeCallbacks(tickRunnable)
    }

    private fun updateElapsedLabel() {
        val totalMs = if (timerRunning) {
            elapsedBaseMs + (SystemClock.elapsedRealtime() - runningSinceElapsedRealtime)
        } else {
            elapsedBaseMs
        }
        // Integer division drops fractions: 125999 ms becomes 125 s, so m is 2, rs is 5 and the
        // label reads 02:05. Minutes are never wrapped into hours, so one hour shows as 60:00.
        val s = (totalMs / 1000).toInt()
        val m = s / 60
        val rs = s % 60
        binding.tvElapsed.text = String.format("%02d:%02d", m, rs)
    }
}
