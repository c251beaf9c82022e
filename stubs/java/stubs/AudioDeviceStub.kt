// Stand-in for the device's microphone and audio decoder, which Robolectric lacks: its
// MediaRecorder writes no file and its MediaPlayer plays only media it was told about. On stop
// the recorder writes the audio a microphone would have delivered (stubs/microphone.m4a, AAC in
// MPEG-4) to its output file; the player learns each file's length from the file's own header,
// MPEG-4's or the WAV header that the internal-audio encoder stand-in (PlaybackCaptureStub) writes.
package stubs

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile

@Implements(MediaRecorder::class)
class AudioDeviceStub : org.robolectric.shadows.ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        AudioDeviceStub::class.java.getResourceAsStream("/stubs/microphone.m4a")!!.use { input ->
            File(path).outputStream().use { input.copyTo(it) }
        }
    }

    companion object {
        /** Lets Robolectric's MediaPlayer play any MPEG-4 file for as long as its header says. */
        fun install() {
            ShadowMediaPlayer.setMediaInfoProvider { source ->
                val field = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
                ShadowMediaPlayer.MediaInfo(durationMs(File(field.get(source) as String)), 0)
            }
        }

        /** The duration in the movie header ("mvhd" box) of an MPEG-4 file, or from a WAV stream's byte rate. */
        fun durationMs(file: File): Int = RandomAccessFile(file, "r").use { f ->
            val bytes = ByteArray(f.length().toInt()).also { f.readFully(it) }
            if (String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF") {
                val byteRate = java.nio.ByteBuffer.wrap(bytes, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
                return@use ((bytes.size - 44) * 1000L / byteRate).toInt()
            }
            val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd")
            require(at >= 0) { "no movie header in $file" }
            val buf = java.nio.ByteBuffer.wrap(bytes, at + 4, bytes.size - at - 4)
            val version = buf.get().toInt()
            buf.position(buf.position() + 3 + if (version == 1) 16 else 8)
            val timescale = buf.int.toLong()
            val duration = if (version == 1) buf.long else buf.int.toLong() and 0xffffffffL
            (duration * 1000 / timescale).toInt()
        }
    }
}
