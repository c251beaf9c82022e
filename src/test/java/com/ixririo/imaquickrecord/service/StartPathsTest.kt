/*
 * Covers the ways a recording starts or stops outside the main screen: the quick settings tile in
 * each panel mode, the recording panel in its graphic and stealth layouts, and the volume key
 * double-press service. Time moves forward on the main looper with later and on the system clock
 * with ShadowSystemClock, so delays and press gaps are exact rather than slept. Stops go through a
 * confirmation dialog, whose positive button confirmStop presses before delivering the resulting
 * service intent.
 */
package com.ixririo.imaquickrecord.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.data.AppPrefs
import com.ixririo.imaquickrecord.ui.ConfirmStopActivity
import com.ixririo.imaquickrecord.ui.MainActivity
import com.ixririo.imaquickrecord.ui.RecordingPanelActivity
import com.ixririo.imaquickrecord.ui.TileBootstrapActivity
import com.ixririo.imaquickrecord.util.RecordingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class StartPathsTest : AppTest() {
    /**
     * onStartListening is called by hand, as the system does when the tile becomes visible, so
     * qsTile carries its label and subtitle.
     */
    private fun tile() = Robolectric.buildService(RecordingTileService::class.java).create().get().apply { onStartListening() }

    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Advances the main looper's clock by ms and runs anything posted within that time.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun confirmStop() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        runService()
    }

    @Test
    fun tileOpensThePanelInGraphicAndStealthMode() {
        // In both modes the tile opens the panel and starts nothing by itself.
        for (mode in listOf(AppPrefs.MODE_GRAPHIC, AppPrefs.MODE_STEALTH)) {
            app.appPrefs.panelUiMode = mode
            val tile = tile()
            assertEquals(str(R.string.tile_subtitle_panel), tile.qsTile.subtitle)
            tile.onClick()
            assertEquals(RecordingPanelActivity::class.java.name, started().component!!.className)
            assertFalse(RecordingState.isRecording.value)
        }
    }

    @Test
    fun tileInUltraModeStartsSilentlyPausesAndAsksToStop() {
        app.appPrefs.panelUiMode = AppPrefs.MODE_ULTRA
        val tile = tile()
        assertEquals(str(R.string.tile_sub_ultra_idle), tile.qsTile.subtitle)
        tile.onClick()
        val bootstrap = started()
        assertEquals(TileBootstrapActivity::class.java.name, bootstrap.component!!.className)
        assertTrue(bootstrap.getBooleanExtra(TileBootstrapActivity.EXTRA_SILENT, false))
        // A start that never reaches the service: the hint comes before the screen goes and is destroyed.
        val first = Robolectric.buildActivity(TileBootstrapActivity::class.java, bootstrap).setup()
        // Clearing the started services drops the bootstrap's start request, so this is the path
        // where the service never starts.
        shadowOf(app).clearStartedServices()
        // Moves the clock 100 ms at a time until the bootstrap screen finishes by itself.
        while (!first.get().isFinishing) later(100)
        first.destroy()
        // Exactly one notification is posted, and it is the hint.
        val hint = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(str(R.string.tile_need_open_app), hint.extras.getCharSequence(Notification.EXTRA_TEXT))

        tile.onClick()
        Robolectric.buildActivity(TileBootstrapActivity::class.java, started()).setup()
        runService()
        assertTrue(RecordingState.isRecording.value)
        assertEquals(str(R.string.tile_label_recording), tile.qsTile.label)

        // After a second's gap, a single click followed by 500 ms on the clock ends in a pause.
        later(1000)
        tile.onClick()
        later(500)
        runService()
        assertTrue(RecordingState.isPaused.value)
        assertEquals(str(R.string.tile_sub_ultra_paused), tile.qsTile.subtitle)

        tile.onClick()
        later(100)
        // A second click 100 ms after the first opens ConfirmStopActivity instead of toggling
        // pause.
        tile.onClick()
        val confirm = started()
        assertEquals(ConfirmStopActivity::class.java.name, confirm.component!!.className)
        later(1000)
        // A second later the recording is still paused, so the double click did not also toggle
        // the pause.
        assertTrue(RecordingState.isPaused.value)
        Robolectric.buildActivity(ConfirmStopActivity::class.java, confirm).setup()
        confirmStop()
        assertFalse(RecordingState.isRecording.value)
    }

    @Test
    fun tileWithoutMicrophoneOpensTheApp() {
        // Without the microphone permission, a tile click opens MainActivity and does not record.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        tile().onClick()
        assertEquals(MainActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun panelStartsPausesAndStopsInBothLayouts() {
        // The permission is denied first, so the panel's mic click has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val panel = Robolectric.buildActivity(RecordingPanelActivity::class.java).setup().get()
        val status = panel.findViewById<TextView>(R.id.tvPanelStatus)
        val mic = panel.findViewById<View>(R.id.micHitArea)
        mic.performClick()
        // Only the microphone is asked; the notifications granted before count too.
        val request = shadowOf(panel).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission is granted on the application before the result is delivered, so the
        // panel's start sees it as granted.
        panel.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        runService()
        assertEquals(str(R.string.panel_hint_recording), status.text)
        // A short click while recording pauses. A long click asks to stop.
        mic.performClick()
        runService()
        assertEquals(str(R.string.panel_hint_paused), status.text)
        mic.performLongClick()
        confirmStop()
        assertEquals(str(R.string.panel_hint_idle), status.text)

        // A panel built after the mode change uses the stealth layout and its single button.
        app.appPrefs.panelUiMode = AppPrefs.MODE_STEALTH
        val stealth = Robolectric.buildActivity(RecordingPanelActivity::class.java).setup().get()
        val button = stealth.findViewById<TextView>(R.id.btnStealth)
        assertEquals(str(R.string.stealth_idle), button.text)
        button.performClick()
        runService()
        assertEquals(str(R.string.stealth_recording), button.text)
    }

    /** A key press as the system hands it to the service (onKeyEvent is protected). */
    private fun press(service: VolumeDoubleStartService, gapMs: Long) {
        // Moving the system clock by gapMs before the press makes the service see that gap since
        // the previous press.
        ShadowSystemClock.advanceBy(Duration.ofMillis(gapMs))
        val onKeyEvent = VolumeDoubleStartService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // The service returns false for both the down and the up event, so it does not consume
            // the key.
            assertEquals(false, onKeyEvent.invoke(service, KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN)))
        }
    }

    @Test
    fun volumeDoublePressStartsARecordingOnlyWhenOn() {
        val service = Robolectric.buildService(VolumeDoubleStartService::class.java).create().get()
        // Two presses 150 ms apart start nothing while the setting is off.
        press(service, 0)
        press(service, 150)
        runService()
        assertFalse(RecordingState.isRecording.value)

        app.appPrefs.volumeDoubleStartEnabled = true
        // Presses 1000 ms apart do not count as a double press. The next press, 150 ms later,
        // does.
        press(service, 1000)
        press(service, 1000)
        runService()
        assertFalse(RecordingState.isRecording.value)
        press(service, 150)
        runService()
        assertTrue(RecordingState.isRecording.value)
    }
}
