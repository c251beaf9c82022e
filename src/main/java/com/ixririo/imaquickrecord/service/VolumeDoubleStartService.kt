package com.ixririo.imaquickrecord.service

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.util.RecordingStartRouter
import com.ixririo.imaquickrecord.util.VolumeDoubleClickDetector

/**
 * Accessibility service that filters key events: with the setting on, two presses of a volume key
 * within the detector's window start a recording silently. Every key still reaches the system.
 */
class VolumeDoubleStartService : AccessibilityService() {
    private val detector = VolumeDoubleClickDetector()

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val volumeKey = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        if (volumeKey && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            ImaQuickRecordApp.instance.appPrefs.volumeDoubleStartEnabled && detector.onKeyDown()
        ) {
            RecordingStartRouter.start(this, silent = true)
        }
        return false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
