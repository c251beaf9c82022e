/*
 * Covers the settings and login screens: credentials pasted from the clipboard or typed by hand,
 * the knowledge-base list dialog that follows saved credentials, a key the server refuses, and the
 * switches and modes the settings screen saves. The clipboard is filled through ClipboardManager
 * before a paste button is clicked. The list dialog appears only after the server answers, so pick
 * and the tests wait for a showing dialog before clicking in it.
 */
package com.ixririo.imaquickrecord.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.ima.ImaCredentialsParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsAndLoginTest : AppTest() {
    private fun copy(text: String) =
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("keys", text))

    /**
     * The safe cast gives null when no dialog has been shown or the latest one is not an
     * AlertDialog, so the waits built on it read false.
     */
    private fun dialogShown(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * Waits for the list dialog, clicks the row at index and lets queued work finish.
     */
    private fun pick(index: Int) {
        waitFor("the knowledge-base list") { dialogShown()?.isShowing == true }
        val list = dialogShown()!!.listView
        shadowOf(list).performItemClick(index)
        idle()
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun pastedCredentialsThenAPickedKnowledgeBaseConnect() {
        val activity = settings()
        val status = activity.findViewById<TextView>(R.id.tvConnectionStatus)
        assertEquals(str(R.string.status_disconnected), status.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnPickKb).visibility)

        // The labelled two-line form gives both keys. Saving them opens the list, and picking its
        // second row, kb_2 named 会议, also turns on auto upload.
        copy("Client ID: $CLIENT_ID\nAPI Key: $API_KEY")
        activity.findViewById<View>(R.id.btnPasteCredentials).performClick()
        assertEquals(CLIENT_ID, app.securePrefs.clientId)
        pick(1)
        assertEquals("kb_2", app.securePrefs.knowledgeBaseId)
        assertTrue(app.securePrefs.autoUpload)
        // The connected status names the base and shows the key only as ima_…6789.
        assertEquals(str(R.string.status_connected_detail, "会议", "ima_…6789"), status.text)
    }

    @Test
    fun clipboardWithoutBothKeysIsRefused() {
        val activity = settings()
        // A client id alone is refused as incomplete, and a link with neither key counts as an
        // empty clipboard; nothing is saved either way.
        copy("Client ID: $CLIENT_ID")
        activity.findViewById<View>(R.id.btnPasteCredentials).performClick()
        assertEquals(str(R.string.clipboard_need_both), toast())
        copy("https://ima.qq.com/agent-interface")
        activity.findViewById<View>(R.id.btnPasteCredentials).performClick()
        assertEquals(str(R.string.clipboard_empty), toast())
        assertFalse(app.securePrefs.hasOpenApiCredentials())
    }

    @Test
    fun savedManualFieldsConnectWithTheFirstKnowledgeBaseWhenThePickerIsDismissed() {
        val activity = settings()
        activity.findViewById<View>(R.id.tvAdvancedToggle).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutAdvanced).visibility)
        activity.findViewById<TextView>(R.id.etClientId).text = CLIENT_ID
        activity.findViewById<TextView>(R.id.etApiKey).text = API_KEY
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(API_KEY, app.securePrefs.apiKey)
        // Saving typed keys leaves the status asking for a knowledge base until one is chosen.
        assertEquals(str(R.string.status_need_kb), activity.findViewById<TextView>(R.id.tvConnectionStatus).text)
        waitFor("the knowledge-base list") { dialogShown()?.isShowing == true }
        // Dismissing the list with its negative button still connects: it chooses the first base,
        // KB_ID named 录音, and says so in a toast.
        dialogShown()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(KB_ID, app.securePrefs.knowledgeBaseId)
        assertEquals(str(R.string.kb_default_set, "录音"), toast())
    }

    @Test
    fun loginScreenEndsWithCredentialsAndAKnowledgeBase() {
        val controller = Robolectric.buildActivity(ImaLoginActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.btnWebLoginSecondary).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panelWeb).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.panelGuide).visibility)
        // The login screen also reads the keys from JSON with a data object holding client_id and
        // api_key; picking the first base then finishes the screen with RESULT_OK.
        copy("{\"data\":{\"client_id\":\"$CLIENT_ID\",\"api_key\":\"$API_KEY\"}}")
        activity.findViewById<View>(R.id.btnClipboardInWeb).performClick()
        pick(0)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(KB_ID, app.securePrefs.knowledgeBaseId)
        assertEquals(API_KEY, app.securePrefs.apiKey)
    }

    @Test
    fun loginScreenExplainsARefusedKey() {
        val activity = Robolectric.buildActivity(ImaLoginActivity::class.java).setup().get()
        copy("Client ID: $CLIENT_ID\nAPI Key: ima_sk_wrong_key_0000000")
        activity.findViewById<View>(R.id.btnClipboardFallback).performClick()
        waitFor("the error") { dialogShown()?.isShowing == true }
        val message = dialogShown()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // A refused key gives an error dialog whose message starts with the auth hint and contains
        // code=401. Closing it ends the screen with no base saved but the sanitised key kept.
        assertTrue(message.startsWith(str(R.string.kb_auth_failed_hint)) && message.contains("code=401"))
        dialogShown()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals("", app.securePrefs.knowledgeBaseId)
        assertEquals(ImaCredentialsParser.sanitize("ima_sk_wrong_key_0000000"), app.securePrefs.apiKey)
    }

    @Test
    fun switchesAndModesKeepTheirSettings() {
        val activity = settings()
        activity.findViewById<View>(R.id.radioUltra).performClick()
        assertTrue(app.appPrefs.isUltraPanel)
        activity.findViewById<View>(R.id.switchInternalAudio).performClick()
        assertTrue(app.appPrefs.internalAudioCaptureEnabled)
        activity.findViewById<View>(R.id.switchAutoUpload).performClick()
        assertTrue(app.securePrefs.autoUpload)

        val status = activity.findViewById<TextView>(R.id.tvVolumeDoubleStatus)
        assertEquals(str(R.string.volume_double_status_off), status.text)
        // Turning the switch on saves the preference at once and shows the message asking for the
        // accessibility service.
        activity.findViewById<View>(R.id.switchVolumeDouble).performClick()
        assertTrue(app.appPrefs.volumeDoubleStartEnabled)
        assertEquals(str(R.string.volume_double_need_a11y_message), dialogShown()!!.findViewById<TextView>(android.R.id.message)!!.text)
        // The service is listed second, after another entry and a colon, so the status check must
        // find it among other enabled services; a freshly built screen reads the status again.
        android.provider.Settings.Secure.putString(
            app.contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/.Service:com.ixririo.imaquickrecord/.service.VolumeDoubleStartService",
        )
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().let {
            assertEquals(str(R.string.volume_double_status_on), it.findViewById<TextView>(R.id.tvVolumeDoubleStatus).text)
        }

        activity.findViewById<View>(R.id.btnOpenKeyPage).performClick()
        // The key page opens as an activity started with that link, followed by a toast.
        assertEquals("https://ima.qq.com/agent-interface", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(str(R.string.key_page_opened), toast())
    }
}
