package com.ixririo.imaquickrecord.util

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Internal (playback) audio capture via [AudioPlaybackCaptureConfiguration].
 * Requires API 29+.
 *
 * This helper only encapsulates obtaining the MediaProjection and building
 * the capture configuration.
 */
object InternalAudioCaptureHelper {

    /**
     * AudioPlaybackCaptureConfiguration is available only from API 29 (Q).
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * The Intent that prompts the user to grant MediaProjection capture rights.
     * The result (`resultCode` + `data`) is handed to [getMediaProjection].
     */
    fun createScreenCaptureIntent(context: Context): Intent {
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        return manager.createScreenCaptureIntent()
    }

    /**
     * Materialize a [MediaProjection] from the user's consent. Returns null
     * if the SDK is too low or obtaining the projection fails.
     */
    fun getMediaProjection(context: Context, resultCode: Int, data: Intent): MediaProjection? {
        // Below Q no projection is created at all, so this agrees with isSupported().
        if (!isSupported()) return null
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Any exception from the system service is swallowed, so callers only handle null.
        return try {
            manager.getMediaProjection(resultCode, data)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Build the playback-capture configuration for [projection], matching
     * media, game, unknown and voice-communication usages.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun buildPlaybackCaptureConfig(projection: MediaProjection): AudioPlaybackCaptureConfiguration {
        // Only these four usages are captured. Playback with other usages, such as alarms or
        // notifications, is not matched. Apps that opt out of capture are still excluded.
        return AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .build()
    }
}
