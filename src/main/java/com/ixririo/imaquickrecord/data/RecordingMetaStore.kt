/*
 * Keeps per-recording flags in a private SharedPreferences file: archived, locked, a pending
 * upload time and a target knowledge base. Each entry is one JSON string keyed only by the file's
 * name, so files with the same name in different folders share an entry. Every mutator reads the
 * current Meta, copies it with its changes and writes the whole entry back. Writes use apply, so
 * they are visible in memory at once and reach disk later.
 */
package com.ixririo.imaquickrecord.data

import android.content.Context
import org.json.JSONObject
import java.io.File

class RecordingMetaStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Meta(
        val archived: Boolean = false,
        val locked: Boolean = false,
        val pendingUploadAt: Long = 0L,
        val knowledgeBaseId: String = "",
    ) {
        // Zero and negative timestamps both count as "no pending upload".
        val hasPendingUpload get() = pendingUploadAt > 0L
    }

    fun get(file: File): Meta = getByName(file.name)

    fun getByName(name: String): Meta {
        // A missing entry, or unparsable JSON caught below, yields all defaults. The opt calls
        // also default each missing field on its own.
        val raw = prefs.getString(key(name), null) ?: return Meta()
        return try {
            JSONObject(raw).let { o ->
                Meta(
                    archived = o.optBoolean("archived", false),
                    locked = o.optBoolean("locked", false),
                    pendingUploadAt = o.optLong("pendingUploadAt", 0L),
                    knowledgeBaseId = o.optString("knowledgeBaseId", ""),
                )
            }
        } catch (_: Exception) {
            Meta()
        }
    }

    fun put(file: File, meta: Meta) = putByName(file.name, meta)

    fun putByName(name: String, meta: Meta) {
        val json = JSONObject()
            .put("archived", meta.archived)
            .put("locked", meta.locked)
            .put("pendingUploadAt", meta.pendingUploadAt)
            .put("knowledgeBaseId", meta.knowledgeBaseId)
        prefs.edit().putString(key(name), json.toString()).apply()
    }

    fun clear(file: File) {
        prefs.edit().remove(key(file.name)).apply()
    }

    fun migrateRename(oldFile: File, newFile: File) {
        // The same name maps to the same key, so there is nothing to move.
        if (oldFile.name == newFile.name) return
        val meta = get(oldFile)
        clear(oldFile)
        put(newFile, meta)
    }

    fun markPending(file: File, uploadAtMs: Long, knowledgeBaseId: String) {
        val m = get(file)
        put(
            file,
            m.copy(
                pendingUploadAt = uploadAtMs,
                knowledgeBaseId = knowledgeBaseId.ifBlank { m.knowledgeBaseId },
            ),
        )
    }

    fun clearPending(file: File) {
        val m = get(file)
        if (!m.hasPendingUpload) return
        put(file, m.copy(pendingUploadAt = 0L))
    }

    fun setArchived(file: File, archived: Boolean) {
        val m = get(file)
        put(
            file,
            m.copy(
                archived = archived,
                locked = archived,
                pendingUploadAt = if (archived) 0L else m.pendingUploadAt,
            ),
        )
    }

    fun setLocked(file: File, locked: Boolean) {
        put(file, get(file).copy(locked = locked))
    }

    fun isArchived(file: File): Boolean = get(file).archived

    fun isLocked(file: File): Boolean = get(file).locked

    companion object {
        private const val PREFS = "ima_recording_meta"

        private fun key(name: String) = "meta:$name"
    }
}
