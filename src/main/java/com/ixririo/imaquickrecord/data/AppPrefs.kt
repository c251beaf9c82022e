/*
 * Wraps one private SharedPreferences file holding three settings: the floating panel mode string
 * and two on/off switches. Each getter reads the store directly with a default. Each setter writes
 * with apply(), so a read right after it in the same process already sees the new value.
 */
package com.ixririo.imaquickrecord.data

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 悬浮面板形态：graphic / stealth / ultra */
    var panelUiMode: String
        get() = prefs.getString(KEY_PANEL_MODE, MODE_GRAPHIC) ?: MODE_GRAPHIC
        set(value) = prefs.edit().putString(KEY_PANEL_MODE, value).apply()

    /**
     * Any stored mode other than stealth or ultra, including an unknown string, makes both flags
     * false, so the panel is treated as graphic.
     */
    val isStealthPanel: Boolean get() = panelUiMode == MODE_STEALTH
    val isUltraPanel: Boolean get() = panelUiMode == MODE_ULTRA

    /** 音量键双击开始录音：开 / 关 */
    var volumeDoubleStartEnabled: Boolean
        get() = prefs.getBoolean(KEY_VOLUME_DOUBLE_START, false)
        set(value) = prefs.edit().putBoolean(KEY_VOLUME_DOUBLE_START, value).apply()

    /** 内置音频（播放音频）录制：开 / 关 */
    var internalAudioCaptureEnabled: Boolean
        get() = prefs.getBoolean(KEY_INTERNAL_AUDIO, false)
        set(value) = prefs.edit().putBoolean(KEY_INTERNAL_AUDIO, value).apply()

    companion object {
        private const val PREFS = "ima_app_prefs"
        private const val KEY_PANEL_MODE = "panel_ui_mode"
        private const val KEY_VOLUME_DOUBLE_START = "volume_double_start"
        private const val KEY_INTERNAL_AUDIO = "internal_audio_capture"
        const val MODE_GRAPHIC = "graphic"
        const val MODE_STEALTH = "stealth"
        const val MODE_ULTRA = "ultra"
    }
}
