package com.ixririo.imaquickrecord.util

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The recording state every screen and the tile collect. Only RecordAudioForegroundService
 * changes it.
 */
object RecordingState {
    private val recording = MutableStateFlow(false)
    private val paused = MutableStateFlow(false)

    val isRecording: StateFlow<Boolean> = recording.asStateFlow()
    val isPaused: StateFlow<Boolean> = paused.asStateFlow()

    private var countedMs = 0L
    private var runningSince = 0L

    /** The current recording's length so far, pauses left out; 0 while idle. */
    val elapsedMs: Long
        get() = countedMs + if (recording.value && !paused.value) SystemClock.elapsedRealtime() - runningSince else 0L

    internal fun set(isRecording: Boolean, isPaused: Boolean) {
        countedMs = if (isRecording) elapsedMs else 0L
        runningSince = SystemClock.elapsedRealtime()
        paused.value = isRecording && isPaused
        recording.value = isRecording
    }
}
