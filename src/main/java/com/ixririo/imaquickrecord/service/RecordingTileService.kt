/*
 * Runs a Quick Settings tile that shows the shared recording and paused state and turns taps into
 * actions. While the tile is listening, a coroutine combines both state flows and redraws the tile
 * on each change. A tap without microphone permission opens the main screen, and a tap outside
 * ultra panel mode opens the recording panel. In ultra mode, a tap while idle starts recording at
 * once through a silent bootstrap activity. While recording, a single tap toggles pause after a
 * short delay, and a second tap inside that delay opens the stop confirmation instead.
 */
package com.ixririo.imaquickrecord.service

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.ui.ConfirmStopActivity
import com.ixririo.imaquickrecord.ui.MainActivity
import com.ixririo.imaquickrecord.ui.RecordingPanelActivity
import com.ixririo.imaquickrecord.ui.TileBootstrapActivity
import com.ixririo.imaquickrecord.util.RecordingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class RecordingTileService : TileService() {

    /**
     * Runs on the main dispatcher, so the tile is redrawn from the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * The active state collector, kept so it can be cancelled and never runs twice.
     */
    private var collectJob: Job? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Elapsed time of the previous ultra-mode tap. Starting at 0 makes the first tap's gap far
     * larger than the window, so it never counts as a double tap.
     */
    private var lastClickElapsed: Long = 0L
    /**
     * The queued single-tap action, or null when none is waiting.
     */
    private var pendingSingle: Runnable? = null

    companion object {
        /**
         * Window in milliseconds within which a second tap counts as a double tap.
         */
        private const val DOUBLE_TAP_MS = 450L
    }

    override fun onStartListening() {
        super.onStartListening()
        // Draws the current values at once so the tile is correct before the flow emits.
        updateTile(RecordingState.isRecording.value, RecordingState.isPaused.value)
        collectJob?.cancel()
        collectJob = scope.launch {
            // combine emits whenever either flow changes, so both recording and pause changes
            // reach the tile.
            combine(RecordingState.isRecording, RecordingState.isPaused) { rec, pause -> rec to pause }
                .collect { (rec, pause) -> updateTile(rec, pause) }
        }
    }

    override fun onStopListening() {
        // Stops redrawing while the tile is not visible.
        collectJob?.cancel()
        collectJob = null
        super.onStopListening()
    }

    override fun onClick() {
        if (!hasMicPermission()) {
            val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            collapseAndStart(i)
            return
        }
        // In graphic or stealth panel mode the tile opens the recording panel; ultra controls the
        // recording from the tile itself.
        if (!ImaQuickRecordApp.instance.appPrefs.isUltraPanel) {
            collapseAndStart(Intent(this, RecordingPanelActivity.intentClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        handleTileClick()
    }

    private fun handleTileClick() {
        val recording = RecordingState.isRecording.value
        val now = SystemClock.elapsedRealtime()
        val dt = now - lastClickElapsed
        lastClickElapsed = now
        // With taps at 1000 and 1300 ms, dt is 300 and counts as a double tap. At 1000 and 1500
        // ms, dt is 500 and does not. The lower bound of 1 leaves out zero and negative gaps.
        val doubleTap = dt in 1L..DOUBLE_TAP_MS

        if (recording && doubleTap) {
            // Drops the queued pause toggle so a double tap only asks to stop.
            cancelPendingSingle()
            val confirm = Intent(this, ConfirmStopActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            collapseAndStart(confirm)
            return
        }

        if (!recording) {
            cancelPendingSingle()
            // When idle there is nothing to double-tap, so the tap acts at once.
            startSilentBootstrap()
        } else {
            cancelPendingSingle()
            // Delay the single-tap action so a second tap can turn it into a double tap
            val r = Runnable {
                pendingSingle = null
                performSingleAction()
            }
            pendingSingle = r
            // If no second tap arrives within 450 ms, the runnable runs performSingleAction.
            handler.postDelayed(r, DOUBLE_TAP_MS)
        }
    }

    private fun performSingleAction() {
        // Reads the state again at run time because recording may have ended during the delay.
        val recording = RecordingState.isRecording.value
        val paused = RecordingState.isPaused.value
        if (!recording) {
            startSilentBootstrap()
            return
        }
        if (paused) {
            try { RecordAudioForegroundService.resume(this) } catch (_: Exception) {}
            // Sets the tile right away, and any exception from the service call is swallowed so
            // the tile still updates.
            updateTile(true, false)
        } else {
            try { RecordAudioForegroundService.pause(this) } catch (_: Exception) {}
            updateTile(true, true)
        }
    }

    private fun startSilentBootstrap() {
        val i = Intent(this, TileBootstrapActivity::class.java).apply {
            action = "com.ixririo.imaquickrecord.action.START"
            putExtra(TileBootstrapActivity.EXTRA_SILENT, true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        collapseAndStart(i)
    }

    private fun cancelPendingSingle() {
        pendingSingle?.let { handler.removeCallbacks(it) }
        pendingSingle = null
    }

    @Suppress("DEPRECATION")
    private fun collapseAndStart(intent: Intent) {
        // From API 34 the collapse call takes a PendingIntent. The request code is the target
        // class name's hash, or 1001 when the intent has no component. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pi = PendingIntent.getActivity(
                this,
                intent.component?.className?.hashCode() ?: 1001,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            startActivityAndCollapse(pi)
        } else {
            startActivityAndCollapse(intent)
        }
    }

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun updateTile(recording: Boolean, paused: Boolean) {
        // qsTile can be null outside the listening window, and then nothing is drawn.
        val t = qsTile ?: return
        t.state = if (recording) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.label = when {
            recording && paused -> getString(R.string.tile_label_paused)
            recording -> getString(R.string.tile_label_recording)
            else -> getString(R.string.tile_label)
        }
        // A failure to load the icon is ignored, so the state, label and subtitle are still set.
        try {
            val iconRes = when {
                recording && paused -> R.drawable.ic_tile_play
                recording -> R.drawable.ic_tile_pause
                else -> R.drawable.ic_mic
            }
            t.icon = Icon.createWithResource(this, iconRes)
        } catch (_: Exception) {}
        // Subtitles exist only from API 29. The text depends on both the state and the panel mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val ultra = ImaQuickRecordApp.instance.appPrefs.isUltraPanel
            t.subtitle = when {
                recording && paused -> getString(if (ultra) R.string.tile_sub_ultra_paused else R.string.tile_sub_panel_paused)
                recording -> getString(if (ultra) R.string.tile_sub_ultra_recording else R.string.tile_sub_panel_recording)
                else -> getString(if (ultra) R.string.tile_sub_ultra_idle else R.string.tile_subtitle_panel)
            }
        }
        // Nothing shows until this pushes the changes to the system.
        t.updateTile()
    }
}
