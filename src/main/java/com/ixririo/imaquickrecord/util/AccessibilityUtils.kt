/*
 * Checks whether the app's volume double-start accessibility service is enabled. It first asks the
 * AccessibilityManager for enabled services and matches package and class name, then falls back to
 * the secure enabled-services setting, comparing each colon-separated entry case-insensitively.
 */
package com.ixririo.imaquickrecord.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.ixririo.imaquickrecord.service.VolumeDoubleStartService

object AccessibilityUtils {

    /**
     * Whether our [VolumeDoubleStartService] is currently registered as an enabled accessibility service.
     * Falls back to parsing the secure setting when the manager does not report it.
     */
    fun isVolumeDoubleServiceEnabled(context: Context): Boolean {
        val expected = ComponentName(context, VolumeDoubleStartService::class.java)
        val expectedFlat = expected.flattenToString()

        // The safe cast gives null instead of throwing when the service is unavailable, so the
        // method goes straight to the settings check.
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        manager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.forEach { info ->
                val s = info.resolveInfo?.serviceInfo
                if (s != null &&
                    s.packageName == expected.packageName &&
                    s.name == expected.className
                ) {
                    return true
                }
            }

        // A null setting means nothing can be matched, so the method returns false.
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        return enabled.split(':').any { part ->
            val cn = ComponentName.unflattenFromString(part.trim())
            // Re-flattening normalises each entry, so a short form "pkg/.Svc" becomes
            // "pkg/pkg.Svc" and can equal expectedFlat.
            cn != null && cn.flattenToString().equals(expectedFlat, ignoreCase = true)
        }
    }
}
