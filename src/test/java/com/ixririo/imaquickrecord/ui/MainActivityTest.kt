/*
 * Checks the main recording screen built through Robolectric: its idle labels and three-item
 * toolbar menu, the record button's start, pause, resume and confirmed long-press stop, and the
 * microphone request that must come before recording. After each click that should reach the
 * recording service, the test calls runService before reading the status and elapsed-time labels.
 * One test recreates the activity mid-recording to check that the labels carry over.
 */
package com.ixririo.imaquickrecord.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.util.RecordingFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class MainActivityTest : AppTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startsIdleWithItsMenu() {
        val activity = main()
        assertEquals(str(R.string.status_idle), text(activity, R.id.tvStatus))
        assertEquals("00:00", text(activity, R.id.tvElapsed))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(str(R.string.empty_files), text(activity, R.id.tvEmpty))

        val menu = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu
        // Each of the three items is selected by hand: settings and lock setup each start their
        // own activity, and about shows an AlertDialog.
        assertEquals(3, menu.size())
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_lock_setup))
        assertEquals(LockScreenSetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_about))
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        // The about message only has to start with about_version formatted with "1.0" and 1;
        // anything after that is not compared.
        assertTrue(about.findViewById<TextView>(android.R.id.message)!!.text.startsWith(str(R.string.about_version, "1.0", 1)))
    }

    @Test
    fun recordButtonStartsPausesResumesAndStops() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnRecord).performClick()
        runService()
        assertEquals(str(R.string.status_recording), text(controller.get(), R.id.tvStatus))
        // Five seconds of main-looper time let the elapsed counter run before the second click
        // pauses the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        controller.get().findViewById<View>(R.id.btnRecord).performClick()
        runService()
        val shown = text(controller.get(), R.id.tvElapsed)
        // The label is zero-padded mm:ss, so string order matches time order: "00:06" >= "00:05"
        // passes, and >= allows the clock to have gone past five seconds.
        assertTrue(shown >= "00:05")
        // A screen recreated while paused shows the recording's length, not 00:00.
        val activity = controller.recreate().get()
        val button = activity.findViewById<View>(R.id.btnRecord)
        assertEquals(str(R.string.status_paused), text(activity, R.id.tvStatus))
        assertEquals(shown, text(activity, R.id.tvElapsed))
        button.performClick()
        runService()
        assertEquals(str(R.string.status_recording), text(activity, R.id.tvStatus))

        // A long press only asks for confirmation; the dialog's positive button stops the
        // recording. After that, one file must be listed both by RecordingFiles and in the list's
        // adapter, and the empty label must be hidden.
        button.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runService()
        assertEquals(str(R.string.status_idle), text(activity, R.id.tvStatus))
        assertEquals(1, RecordingFiles.listRecent(app).size)
        val list = activity.findViewById<RecyclerView>(R.id.rvFiles)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun recordButtonAsksForMicrophoneFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = main()
        activity.findViewById<View>(R.id.btnRecord).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // No recording may start while the microphone answer is outstanding, so runService is
        // expected to give null here.
        assertEquals(null, runService())
        // Only the microphone was asked; the notifications granted before count too.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result is fed to the activity by hand for the microphone alone, and the recording
        // status then shows without a second click.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        runService()
        assertEquals(str(R.string.status_recording), text(activity, R.id.tvStatus))
    }
}
