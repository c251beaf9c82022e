/*
 * Copies the first audio track of a file, sample by sample and without re-encoding, into a new
 * MPEG-4 file in the cache directory, reading with MediaExtractor and writing with MediaMuxer. The
 * caller always gets a File back. It is the new file on success, and the source itself if the
 * source is missing or empty, has no audio track, throws during the copy, or yields output under
 * half its size. The finally block releases the extractor and muxer. muxerStarted makes sure stop
 * runs only on a muxer that was started and not yet stopped.
 */
package com.ixririo.imaquickrecord.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Rewraps MPEG-4 AAC (.m4a) audio into a fresh MPEG-4 container for IMA upload.
 * Returns the original file if remux fails.
 */
object AudioRemux {

    private const val TAG = "AudioRemux"
    /**
     * Output shorter than this fraction of the source counts as failure; e.g. a 1,000,000-byte
     * source needs at least 500,000 output bytes.
     */
    private const val MIN_SIZE_RATIO = 0.5

    fun remuxM4aForIma(src: File, cacheDir: File): File {
        if (!src.exists() || src.length() <= 0) return src
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(TAG, "cacheDir unavailable: $cacheDir")
            return src
        }

        // The millisecond timestamp gives each call its own file name; an accepted output is left
        // in the cache for the caller.
        val output = File(cacheDir, "ima_upload_${System.currentTimeMillis()}.m4a")
        var extractor: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        var muxerStarted = false

        try {
            extractor = MediaExtractor().apply { setDataSource(src.absolutePath) }
            val audioTrack = selectAudioTrack(extractor)
            if (audioTrack < 0) {
                Log.w(TAG, "No audio track in ${src.name}")
                output.delete()
                try { extractor.release() } catch (_: Exception) {}
                // Clearing the reference keeps finally from releasing the extractor a second time.
                extractor = null
                return src
            }
            extractor.selectTrack(audioTrack)
            val format = extractor.getTrackFormat(audioTrack)

            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val dstTrack = muxer.addTrack(format)
            muxer.start()
            muxerStarted = true

            // The buffer must hold the largest sample: the track's max input size is used with a
            // 64 KiB floor (e.g. 8192 becomes 65536), and 256 KiB when the key is absent.
            val bufSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                maxOf(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), 64 * 1024)
            else
                256 * 1024
            val buffer = ByteBuffer.allocateDirect(bufSize)
            val bufferInfo = MediaCodec.BufferInfo()

            while (true) {
                (buffer as Buffer).clear()
                val sampleSize = extractor.readSampleData(buffer, 0)
                // A negative size marks the end of the track and ends the copy loop.
                if (sampleSize < 0) break
                bufferInfo.size = sampleSize
                bufferInfo.offset = 0
                // Negative sample times are clamped to zero so none reaches the muxer.
                bufferInfo.presentationTimeUs = maxOf(extractor.sampleTime, 0L)
                @Suppress("DEPRECATION")
                bufferInfo.flags = extractor.sampleFlags
                muxer.writeSampleData(dstTrack, buffer, bufferInfo)
                extractor.advance()
            }

            // Stopping finalises the container before its length is measured; resetting the flags
            // and references keeps finally from repeating these calls.
            muxer.stop(); muxerStarted = false
            muxer.release(); muxer = null
            extractor.release(); extractor = null

            val outLen = output.length()
            val srcLen = src.length()
            // For example, with a 2,000,000-byte source, an output of 900,000 bytes is deleted and
            // the source is returned.
            if (outLen <= 0 || outLen < (srcLen * MIN_SIZE_RATIO).toLong()) {
                Log.w(TAG, "Remux output unreasonable: out=$outLen src=$srcLen; fallback to original")
                output.delete()
                return src
            }
            Log.i(TAG, "Remuxed ${src.name} ${srcLen}→$outLen bytes → ${output.name}")
            return output
        } catch (e: Exception) {
            Log.w(TAG, "Remux failed for ${src.name}; fallback to original", e)
            try { output.delete() } catch (_: Exception) {}
            return src
        } finally {
            // stop is only valid after start, so it is skipped when the failure happened before
            // the muxer started.
            if (muxerStarted && muxer != null) {
                try { muxer.stop() } catch (_: Exception) {}
            }
            try { muxer?.release() } catch (_: Exception) {}
            try { extractor?.release() } catch (_: Exception) {}
        }
    }

    private fun selectAudioTrack(extractor: MediaExtractor): Int {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) return i
        }
        return -1
    }
}
