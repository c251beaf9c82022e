// Stand-in for the device's side of internal-audio capture, which Robolectric lacks: the
// MediaProjection that the system hands out once the user accepts the capture consent, the audio
// that other apps play, and the AAC encoder. An OK consent result gives a projection; stopping it
// runs the callbacks registered on it, as when the system revokes capture. An AudioRecord reads a
// 440 Hz tone being played, at the pace it would play. Robolectric's MediaCodec and MediaMuxer do
// the encoding and the writing: the encoder stand-in hands the PCM on behind a streaming WAV header,
// so that the file's own header tells the player stand-in (AudioDeviceStub) its length.
package stubs

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@Implements(MediaProjectionManager::class)
class MediaProjectionStub {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? {
        if (resultCode != Activity.RESULT_OK) return null
        var callback: IMediaProjectionCallback? = null
        val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            when (method.name) {
                "start" -> callback = args[0] as IMediaProjectionCallback
                "stop" -> callback?.onStop().also { callback = null }
                "canProjectAudio" -> return@newProxyInstance true
            }
            null
        } as IMediaProjection
        return MediaProjection(RuntimeEnvironment.getApplication(), impl).also { PlaybackCaptureStub.projection = it }
    }
}

/** The audio system's side: it takes the capture's audio policy, so the AudioRecord on it can be made. */
@Implements(AudioManager::class)
class PlaybackCaptureStub : ShadowAudioManager() {

    /** Hands the PCM on unchanged, behind a WAV header of open length in its first output. */
    private class WavEncoder : ShadowMediaCodec.CodecConfig.Codec {
        private var header: ByteArray? = null

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
                .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(-1).array()
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            header?.let { output.put(it) }
            header = null
            output.put(input)
        }
    }

    companion object {
        private const val BUFFER_SIZE = 64 * 1024

        /** The projection handed out last. */
        var projection: MediaProjection? = null
            internal set

        @JvmStatic
        @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("playback-capture-" + System.identityHashCode(policy))
            return AudioManager.SUCCESS
        }

        fun install() {
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE + 44, WavEncoder()))
            ShadowAudioRecord.setSourceProvider { record ->
                var frame = 0L
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                        val channels = record.channelCount
                        val frames = sizeInBytes / 2 / channels
                        Thread.sleep(frames * 1000L / record.sampleRate)
                        val pcm = ByteBuffer.wrap(audioData, offsetInBytes, frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
                        repeat(frames) {
                            val sample = (sin(2 * PI * 440 * frame++ / record.sampleRate) * 8000).toInt().toShort()
                            repeat(channels) { pcm.putShort(sample) }
                        }
                        return frames * channels * 2
                    }
                }
            }
        }
    }
}
