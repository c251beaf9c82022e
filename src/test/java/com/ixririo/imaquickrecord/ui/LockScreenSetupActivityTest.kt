package com.ixririo.imaquickrecord.ui

import android.Manifest
import android.widget.TextView
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LockScreenSetupActivityTest : AppTest() {
    @Test
    fun stepsShowTheirStateAndRunSetupAsksForTheMissingPermissionFirst() {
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
        controller.pause().resume()
        assertTrue(state(R.id.tvStepMic).endsWith(str(R.string.lock_setup_ok)))
    }
}
