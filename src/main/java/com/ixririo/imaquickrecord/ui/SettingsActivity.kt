/*
 * Settings screen for storing the IMA open-API client ID and key, choosing a knowledge base, and
 * switching recording options. Credentials can be typed and saved, pasted from the clipboard, or
 * obtained by launching ImaLoginActivity. Every control writes straight to the app-wide
 * securePrefs or appPrefs, and refreshUi copies those stored values back into the views after each
 * change and on every resume. Choosing a knowledge base runs fetchKnowledgeBases on the IO
 * dispatcher, then shows a picker; the chosen base is saved and auto upload is turned on.
 */
package com.ixririo.imaquickrecord.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.data.AppPrefs
import com.ixririo.imaquickrecord.data.SecurePrefs
import com.ixririo.imaquickrecord.databinding.ActivitySettingsBinding
import com.ixririo.imaquickrecord.ima.ClipboardCredentialImport
import com.ixririo.imaquickrecord.ima.ImaCredentialsParser
import com.ixririo.imaquickrecord.ima.ImaKeyPageOpener
import com.ixririo.imaquickrecord.ima.ImaUploader
import com.ixririo.imaquickrecord.ima.KnowledgeBaseItem
import com.ixririo.imaquickrecord.util.AccessibilityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Toggled only by tvAdvancedToggle. It is not written to the saved-instance bundle, so it
     * returns to false whenever the activity is recreated.
     */
    private var advancedExpanded = false

    /**
     * The result code and data are ignored. After the login screen closes, refreshUi reads
     * whatever that screen stored in the prefs.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refreshUi() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.settings_title)

        binding.btnOpenKeyPage.setOnClickListener {
            // The confirmation toast appears only when open reports that a page was actually
            // launched.
            if (ImaKeyPageOpener.open(this)) {
                Toast.makeText(this, R.string.key_page_opened, Toast.LENGTH_LONG).show()
            }
        }
        binding.btnPasteCredentials.setOnClickListener { pasteCredentialsFromClipboard() }
        binding.btnWechatLogin.setOnClickListener { confirmThenLogin() }
        binding.btnRelogin.setOnClickListener {
            // Credentials are cleared before the confirmation dialog. If the user cancels that
            // dialog, they stay cleared and the screen shows the disconnected state.
            ImaQuickRecordApp.instance.securePrefs.clearCredentials()
            refreshUi()
            confirmThenLogin()
        }
        binding.btnPickKb.setOnClickListener { pickKnowledgeBase() }
        binding.switchAutoUpload.setOnCheckedChangeListener { _, on ->
            ImaQuickRecordApp.instance.securePrefs.autoUpload = on
        }
        // refreshUi later replaces this listener with one that behaves the same, because it
        // detaches and re-attaches the listener on every refresh.
        binding.switchVolumeDouble.setOnCheckedChangeListener { _, on ->
            ImaQuickRecordApp.instance.appPrefs.volumeDoubleStartEnabled = on
            if (on && !AccessibilityUtils.isVolumeDoubleServiceEnabled(this)) {
                promptEnableAccessibility()
            }
            refreshVolumeDoubleStatus()
        }
        binding.btnOpenAccessibility.setOnClickListener { openAccessibilitySettings() }

        binding.tvAdvancedToggle.setOnClickListener {
            advancedExpanded = !advancedExpanded
            binding.layoutAdvanced.visibility = if (advancedExpanded) View.VISIBLE else View.GONE
            binding.tvAdvancedToggle.text = getString(
                if (advancedExpanded) R.string.advanced_manual_collapse else R.string.advanced_manual
            )
        }

        binding.btnSave.setOnClickListener {
            val prefs = ImaQuickRecordApp.instance.securePrefs
            // A null field text becomes an empty string, so clearing a field erases the stored
            // value.
            prefs.clientId = binding.etClientId.text?.toString().orEmpty()
            prefs.apiKey = binding.etApiKey.text?.toString().orEmpty()
            prefs.knowledgeBaseId = binding.etKnowledgeBaseId.text?.toString().orEmpty()
            prefs.autoUpload = binding.switchAutoUpload.isChecked
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            refreshUi()
            // With a client ID and key but no base chosen, the picker opens at once, and
            // dismissing it still selects the first base.
            if (prefs.hasOpenApiCredentials() && prefs.knowledgeBaseId.isBlank()) {
                pickKnowledgeBase(autoDefaultOnDismiss = true)
            }
        }

        // onResume also calls refreshUi, so the first launch refreshes twice.
        refreshUi()
    }

    private fun pasteCredentialsFromClipboard() {
        // Empty and ShareTextOnly show the same toast. ParseFailed gets its own message.
        when (val result = ClipboardCredentialImport.readAndParse(this)) {
            is ClipboardCredentialImport.Result.Success -> {
                ImaQuickRecordApp.instance.securePrefs.saveOpenApiCredentials(result.clientId, result.apiKey)
                Toast.makeText(
                    this,
                    getString(
                        R.string.clipboard_parsed_detail,
                        ImaCredentialsParser.mask(result.clientId),
                        ImaCredentialsParser.mask(result.apiKey),
                    ),
                    Toast.LENGTH_LONG,
                ).show()
                refreshUi()
                // Same follow-up as Save: with no base stored yet, the picker opens and defaults
                // to the first entry if dismissed.
                if (ImaQuickRecordApp.instance.securePrefs.knowledgeBaseId.isBlank()) {
                    pickKnowledgeBase(autoDefaultOnDismiss = true)
                }
            }
            ClipboardCredentialImport.Result.Empty,
            ClipboardCredentialImport.Result.ShareTextOnly ->
                Toast.makeText(this, R.string.clipboard_empty, Toast.LENGTH_LONG).show()
            ClipboardCredentialImport.Result.ParseFailed ->
                Toast.makeText(this, R.string.clipboard_need_both, Toast.LENGTH_LONG).show()
        }
    }

    private fun confirmThenLogin() {
        AlertDialog.Builder(this)
            .setTitle(R.string.login_confirm_title)
            .setMessage(R.string.login_confirm_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.login_confirm_continue) { _, _ ->
                loginLauncher.launch(Intent(this, ImaLoginActivity::class.java))
            }
            .show()
    }

    private fun promptEnableAccessibility() {
        AlertDialog.Builder(this)
            .setTitle(R.string.volume_double_need_a11y_title)
            .setMessage(R.string.volume_double_need_a11y_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.volume_double_go_settings) { _, _ ->
                openAccessibilitySettings()
            }
            .show()
    }

    private fun openAccessibilitySettings() {
        // This path runs if no activity can handle the settings intent. The need-accessibility
        // message is shown as a toast instead.
        try {
            startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (e: Exception) {
            Toast.makeText(this, R.string.volume_double_need_a11y_message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Refreshing here picks up changes made in other screens, such as the accessibility service
     * being enabled. The text fields are also reset to the stored values, which replaces any
     * unsaved edits.
     */
    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    /**
     * switchAutoUpload keeps its listener while being set, so that listener writes the same stored
     * value back.
     */
    private fun refreshUi() {
        val prefs = ImaQuickRecordApp.instance.securePrefs
        binding.switchAutoUpload.isChecked = prefs.autoUpload
        val appPrefs = ImaQuickRecordApp.instance.appPrefs
        // The listener is removed before the radio is checked in code, so restoring the UI does
        // not write panelUiMode back.
        binding.radioPanelMode.setOnCheckedChangeListener(null)
        when {
            // Ultra wins over stealth if both flags report true, and graphic is the fallback.
            appPrefs.isUltraPanel -> binding.radioUltra.isChecked = true
            appPrefs.isStealthPanel -> binding.radioStealth.isChecked = true
            else -> binding.radioGraphic.isChecked = true
        }
        binding.radioPanelMode.setOnCheckedChangeListener { _, checkedId ->
            appPrefs.panelUiMode = when (checkedId) {
                R.id.radioUltra -> AppPrefs.MODE_ULTRA
                R.id.radioStealth -> AppPrefs.MODE_STEALTH
                else -> AppPrefs.MODE_GRAPHIC
            }
        }
        binding.switchVolumeDouble.setOnCheckedChangeListener(null)
        binding.switchVolumeDouble.isChecked = appPrefs.volumeDoubleStartEnabled
        binding.switchVolumeDouble.setOnCheckedChangeListener { _, on ->
            appPrefs.volumeDoubleStartEnabled = on
            if (on && !AccessibilityUtils.isVolumeDoubleServiceEnabled(this)) {
                promptEnableAccessibility()
            }
            refreshVolumeDoubleStatus()
        }
        refreshVolumeDoubleStatus()
        binding.switchInternalAudio.setOnCheckedChangeListener(null)
        // Internal audio capture needs API 29 (Q). Below that, the switch is disabled and shown
        // unchecked, but the stored preference is left unchanged.
        val apiOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        binding.switchInternalAudio.isEnabled = apiOk
        if (!apiOk) {
            binding.switchInternalAudio.isChecked = false
            binding.tvInternalAudioHint.text = getString(R.string.internal_audio_need_api29)
        } else {
            binding.switchInternalAudio.isChecked = appPrefs.internalAudioCaptureEnabled
            binding.tvInternalAudioHint.text = getString(R.string.internal_audio_hint)
        }
        binding.switchInternalAudio.setOnCheckedChangeListener { _, on ->
            if (apiOk) {
                appPrefs.internalAudioCaptureEnabled = on
            }
        }

        binding.etClientId.setText(prefs.clientId)
        binding.etApiKey.setText(prefs.apiKey)
        binding.etKnowledgeBaseId.setText(prefs.knowledgeBaseId)

        // hasCredentials is tested before hasOpenApiCredentials, so the connected state takes
        // precedence. The middle state shows the relogin and picker buttons but asks for a base.
        when {
            prefs.hasCredentials() -> {
                // The base's ID is shown when no name is stored.
                val kbLabel = prefs.knowledgeBaseName.ifBlank { prefs.knowledgeBaseId }
                val keySuffix = maskSecret(prefs.apiKey)
                binding.tvConnectionStatus.text = getString(R.string.status_connected_detail, kbLabel, keySuffix)
                binding.btnWechatLogin.text = getString(R.string.btn_web_login_fallback_done)
                binding.btnRelogin.visibility = View.VISIBLE
                binding.btnPickKb.visibility = View.VISIBLE
            }
            prefs.hasOpenApiCredentials() -> {
                binding.tvConnectionStatus.text = getString(R.string.status_need_kb)
                binding.btnWechatLogin.text = getString(R.string.btn_web_login_fallback)
                binding.btnRelogin.visibility = View.VISIBLE
                binding.btnPickKb.visibility = View.VISIBLE
            }
            else -> {
                binding.tvConnectionStatus.text = getString(R.string.status_disconnected)
                binding.btnWechatLogin.text = getString(R.string.btn_web_login_fallback)
                binding.btnRelogin.visibility = View.GONE
                binding.btnPickKb.visibility = View.GONE
            }
        }
    }

    private fun refreshVolumeDoubleStatus() {
        // Reads the live service state, not the preference, so the label can say off while the
        // switch is on.
        val on = AccessibilityUtils.isVolumeDoubleServiceEnabled(this)
        binding.tvVolumeDoubleStatus.text = getString(
            if (on) R.string.volume_double_status_on else R.string.volume_double_status_off
        )
    }

    /**
     * Example: "abcdefghij" (10 chars) becomes "abcd…ghij". A key of 8 or fewer characters shows
     * no characters at all.
     */
    private fun maskSecret(key: String): String =
        if (key.length <= 8) "****" else "${key.take(4)}…${key.takeLast(4)}"

    /**
     * autoDefaultOnDismiss makes both the Cancel button and a back or outside cancel select the
     * first base.
     */
    private fun pickKnowledgeBase(autoDefaultOnDismiss: Boolean = false) {
        val prefs = ImaQuickRecordApp.instance.securePrefs
        // Without a client ID and key, nothing is fetched.
        if (!prefs.hasOpenApiCredentials()) {
            Toast.makeText(this, R.string.need_login_first, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, R.string.login_fetching_kb, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // The network call runs on IO. The result is handled back on lifecycleScope's main
            // dispatcher, where dialogs and toasts can be shown.
            val result = withContext(Dispatchers.IO) { fetchKnowledgeBases(prefs) }
            result.onSuccess { list ->
                if (list.isEmpty()) {
                    Toast.makeText(this@SettingsActivity, R.string.kb_empty, Toast.LENGTH_LONG).show()
                    return@onSuccess
                }
                val names = list.map { it.name }.toTypedArray()
                // Ensures the base is saved at most once per dialog, whichever comes first: an
                // item tap, the Cancel button, or a cancel event.
                var applied = false
                fun applyKb(item: KnowledgeBaseItem, fromDismiss: Boolean) {
                    if (applied) return
                    applied = true
                    prefs.saveKnowledgeBase(item.id, item.name)
                    // Choosing a base always turns auto upload on, overriding the switch.
                    prefs.autoUpload = true
                    // fromDismiss selects the message: a default-set notice naming the base, or
                    // the plain connected notice.
                    val msg = if (fromDismiss) {
                        getString(R.string.kb_default_set, item.name)
                    } else {
                        getString(R.string.ima_connected)
                    }
                    Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_LONG).show()
                    refreshUi()
                }
                // Example: with autoDefaultOnDismiss true and bases [A, B], pressing back saves A.
                // With it false, back leaves the stored base unchanged.
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(R.string.kb_picker_title)
                    .setItems(names) { _, which -> applyKb(list[which], fromDismiss = false) }
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        if (autoDefaultOnDismiss) applyKb(list.first(), fromDismiss = true)
                    }
                    .setOnCancelListener {
                        // list.first() cannot throw here, because an empty list already returned
                        // above.
                        if (autoDefaultOnDismiss) applyKb(list.first(), fromDismiss = true)
                    }
                    .show()
            }.onFailure { e ->
                Toast.makeText(
                    this@SettingsActivity,
                    getString(R.string.kb_fetch_fail, e.message ?: e.toString()),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation simply finishes this screen instead of starting a parent activity.
        finish()
        return true
    }

    companion object {
        /** The knowledge bases the saved credentials can add content to. Blocks: call off the main thread. */
        fun fetchKnowledgeBases(prefs: SecurePrefs): Result<List<KnowledgeBaseItem>> = runCatching {
            // The uploader is built from the currently stored values, including a possibly blank
            // base ID. runCatching turns any thrown exception into a failure, whose message
            // pickKnowledgeBase shows in a toast.
            ImaUploader(prefs.clientId, prefs.apiKey, prefs.knowledgeBaseId).listAddableKnowledgeBases()
        }
    }
}
