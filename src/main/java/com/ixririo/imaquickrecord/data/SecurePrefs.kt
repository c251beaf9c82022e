/*
 * Holds the open-platform client id and API key, the chosen knowledge base and the auto-upload
 * switch in EncryptedSharedPreferences. That library keeps its master key in the Android Keystore
 * and encrypts both key names and values. Each property reads or writes a single entry with apply,
 * while the save methods write related pairs in one edit so they are committed together. Missing
 * values read as an empty string or false.
 */
package com.ixririo.imaquickrecord.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixririo.imaquickrecord.ima.ImaCredentialsParser

/**
 * 开放平台密钥与默认知识库（加密存储）
 */
class SecurePrefs(context: Context) {
    /**
     * The Keystore and file access for building the encrypted store happen here, on the thread
     * that constructs this class.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "ima_secure_prefs",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var clientId: String
        get() = prefs.getString(KEY_CLIENT_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CLIENT_ID, value.trim()).apply()

    var apiKey: String
        get() = prefs.getString(KEY_API_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_API_KEY, value.trim()).apply()

    var knowledgeBaseId: String
        get() = prefs.getString(KEY_KB_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_KB_ID, value.trim()).apply()

    var knowledgeBaseName: String
        get() = prefs.getString(KEY_KB_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_KB_NAME, value.trim()).apply()

    var autoUpload: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPLOAD, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPLOAD, value).apply()

    /**
     * Whitespace-only values count as missing. hasCredentials additionally requires a knowledge
     * base id.
     */
    fun hasCredentials(): Boolean = hasOpenApiCredentials() && knowledgeBaseId.isNotBlank()

    fun hasOpenApiCredentials(): Boolean = clientId.isNotBlank() && apiKey.isNotBlank()

    /**
     * autoUpload is not removed, so the switch survives a credential reset.
     */
    fun clearCredentials() {
        prefs.edit()
            .remove(KEY_CLIENT_ID)
            .remove(KEY_API_KEY)
            .remove(KEY_KB_ID)
            .remove(KEY_KB_NAME)
            .apply()
    }

    /**
     * The clientId and apiKey setters only trim, but values saved here pass through
     * ImaCredentialsParser.sanitize first.
     */
    fun saveOpenApiCredentials(clientId: String, apiKey: String) {
        prefs.edit()
            .putString(KEY_CLIENT_ID, ImaCredentialsParser.sanitize(clientId))
            .putString(KEY_API_KEY, ImaCredentialsParser.sanitize(apiKey))
            .apply()
    }

    fun saveKnowledgeBase(id: String, name: String) {
        prefs.edit()
            .putString(KEY_KB_ID, id.trim())
            .putString(KEY_KB_NAME, name.trim())
            .apply()
    }

    companion object {
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_KB_ID = "knowledge_base_id"
        private const val KEY_KB_NAME = "knowledge_base_name"
        private const val KEY_AUTO_UPLOAD = "auto_upload"
    }
}
