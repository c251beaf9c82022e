/*
 * Records which recordings have been uploaded as a string set of file names, plus an optional
 * media id per file under a "media:"-prefixed key, all in one private SharedPreferences file.
 * Entries are keyed only by file name, so a rename must go through migrateRename to keep its
 * state.
 */
package com.ixririo.imaquickrecord.data

import android.content.Context
import java.io.File

class UploadHistory(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isUploaded(file: File): Boolean {
        val names = prefs.getStringSet(KEY_NAMES, emptySet()) ?: emptySet()
        return names.contains(keyOf(file))
    }

    fun mediaIdOf(file: File): String? {
        val v = prefs.getString(mediaKey(file), null)
        return v?.takeIf { it.isNotBlank() }
    }

    fun markUploaded(file: File, mediaId: String? = null) {
        // The set from getStringSet must not be changed in place, so it is copied before adding a
        // name.
        val names = prefs.getStringSet(KEY_NAMES, emptySet())?.toMutableSet() ?: mutableSetOf()
        names.add(keyOf(file))
        val editor = prefs.edit().putStringSet(KEY_NAMES, names)
        // A null or blank id leaves any earlier media id in place, so marking a file again without
        // an id keeps the old one.
        if (!mediaId.isNullOrBlank()) {
            editor.putString(mediaKey(file), mediaId)
        }
        editor.apply()
    }

    fun clear(file: File) {
        val names = prefs.getStringSet(KEY_NAMES, emptySet())?.toMutableSet() ?: mutableSetOf()
        names.remove(keyOf(file))
        prefs.edit()
            .putStringSet(KEY_NAMES, names)
            .remove(mediaKey(file))
            .apply()
    }

    fun migrateRename(oldFile: File, newFile: File) {
        if (keyOf(oldFile) == keyOf(newFile)) return
        // Both values are read before clear removes them. The new name is marked only if the old
        // one was, and it carries over the media id; a null id is skipped by markUploaded.
        val oldMediaId = mediaIdOf(oldFile)
        val wasUploaded = isUploaded(oldFile)
        clear(oldFile)
        if (wasUploaded) {
            markUploaded(newFile, oldMediaId)
        }
    }

    private fun keyOf(file: File) = file.name

    private fun mediaKey(file: File) = "media:${keyOf(file)}"

    companion object {
        private const val PREFS = "ima_upload_history"
        private const val KEY_NAMES = "uploaded_names"
    }
}
