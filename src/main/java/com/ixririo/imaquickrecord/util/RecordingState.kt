package com.ixririo.imaquickrecord.util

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

    internal fun set(isRecording: Boolean, isPaused: Boolean) {
        paused.value = isRecording && isPaused
        recording.value = isRecording
    }
}
