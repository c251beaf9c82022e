/*
 * Walks the lock-screen setup screen from a denied microphone to a finished tile step, reading
 * each step's status line after clicks, permission changes and pause-resume cycles. The run button
 * starts the chain by asking for the microphone. The answer leads to the battery-optimisation
 * settings page, and later resumes mark autostart and the tile as done, with a closing toast. A
 * second tile request must then leave the step done.
 */
package com.ixririo.imaquickrecord.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LockScreenSetupActivityTest : AppTest() {
    @Test
    fun runSetupGoesThroughThePendingStepsToTheTilePrompt() {
        // Only the microphone is denied, so the notification step already reads as done while the
        // microphone and battery steps read as pending.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(LockScreenSetupActivity::class.java).setup()
        val activity = controller.get()
        fun state(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals(str(R.string.lock_setup_intro), state(R.id.tvHint))
        assertEquals(str(R.string.lock_setup_step_mic) + "\n" + str(R.string.lock_setup_pending), state(R.id.tvStepMic))
        assertTrue(state(R.id.tvStepNotif).endsWith(str(R.string.lock_setup_ok)))
        assertTrue(state(R.id.tvStepBattery).endsWith(str(R.string.lock_setup_pending)))

        activity.findViewById<TextView>(R.id.btnRunSetup).performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The status is read only after a pause and resume, since a grant made through the shadow
        // sends the screen no callback.
        controller.pause().resume()
        assertTrue(state(R.id.tvStepMic).endsWith(str(R.string.lock_setup_ok)))

        // The permission's answer moves on to the battery page, then autostart, then the tile prompt.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // With the shadow PowerManager now reporting the exemption, the next resume still leaves
        // the tile step pending; a further resume and idle are needed before it reads as done.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        assertTrue(state(R.id.tvStepTile).endsWith(str(R.string.lock_setup_pending)))
        controller.pause().resume()
        idle()
        assertTrue(state(R.id.tvStepAutostart).endsWith(str(R.string.lock_setup_ok)))
        assertTrue(state(R.id.tvStepTile).endsWith(str(R.string.lock_setup_ok)))
        assertEquals(str(R.string.lock_setup_done_toast), toast())

        // Asked again, the system UI answers "already added" and the step stays done.
        ShadowToast.reset()
        // Toasts were cleared first, so the toast read next can only come from this second tile
        // request.
        activity.findViewById<TextView>(R.id.btnGoTile).performClick()
        idle()
        assertEquals(str(R.string.lock_setup_tile_added), toast())
        assertTrue(state(R.id.tvStepTile).endsWith(str(R.string.lock_setup_ok)))
    }
}
