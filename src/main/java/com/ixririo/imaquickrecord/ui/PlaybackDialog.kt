package com.ixririo.imaquickrecord.ui

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.databinding.DialogPlayerBinding
import com.ixririo.imaquickrecord.util.RecordingFiles
import java.io.File

/** Plays one recording in a dialog; the player is released when the dialog closes. */
object PlaybackDialog {
    private val SPEEDS = floatArrayOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    private const val SKIP_MS = 10_000

    fun show(activity: AppCompatActivity, file: File) {
        val b = DialogPlayerBinding.inflate(activity.layoutInflater)
        val player = MediaPlayer().apply {
            setDataSource(file.absolutePath)
            prepare()
        }
        var speed = 1f
        val handler = Handler(Looper.getMainLooper())
        b.tvPlayerTitle.text = RecordingFiles.displayTitle(file)
        b.seekBar.max = player.duration
        b.tvDur.text = format(player.duration)

        val ticker = object : Runnable {
            override fun run() {
                b.seekBar.progress = player.currentPosition
                b.tvPos.text = format(player.currentPosition)
                b.btnPlayPause.setText(if (player.isPlaying) R.string.btn_pause else R.string.btn_play)
                if (player.isPlaying) handler.postDelayed(this, 250L)
            }
        }
        fun refresh() {
            handler.removeCallbacks(ticker)
            ticker.run()
        }
        fun seek(ms: Int) = player.seekTo(ms.coerceIn(0, player.duration))

        b.btnPlayPause.setOnClickListener {
            if (player.isPlaying) {
                player.pause()
            } else {
                player.start()
                player.playbackParams = PlaybackParams().setSpeed(speed)
            }
            refresh()
        }
        b.btnSkipBack.setOnClickListener { seek(player.currentPosition - SKIP_MS) }
        b.btnSkipFwd.setOnClickListener { seek(player.currentPosition + SKIP_MS) }
        b.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) seek(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        b.spinnerSpeed.adapter = ArrayAdapter(
            activity, android.R.layout.simple_spinner_dropdown_item, SPEEDS.map { "${it}x" },
        )
        b.spinnerSpeed.setSelection(SPEEDS.indexOfFirst { it == 1f })
        b.spinnerSpeed.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                speed = SPEEDS[position]
                // Setting a speed starts a paused player, so it is applied now only while playing.
                if (player.isPlaying) player.playbackParams = PlaybackParams().setSpeed(speed)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        player.setOnCompletionListener { refresh() }
        player.setOnSeekCompleteListener { refresh() }
        refresh()

        AlertDialog.Builder(activity)
            .setTitle(R.string.player_title)
            .setView(b.root)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                handler.removeCallbacks(ticker)
                player.release()
            }
            .show()
    }

    private fun format(ms: Int): String {
        val s = ms / 1000
        return String.format("%02d:%02d", s / 60, s % 60)
    }
}
