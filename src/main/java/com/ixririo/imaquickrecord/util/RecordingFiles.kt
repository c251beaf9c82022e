package com.ixririo.imaquickrecord.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recordings live as .m4a files in filesDir/recordings; the title shown is the name without the
 * extension.
 */
object RecordingFiles {
    private const val EXT = "m4a"

    fun dir(context: Context): File = File(context.filesDir, "recordings").apply { mkdirs() }

    /** Newest first. */
    fun listRecent(context: Context): List<File> =
        dir(context).listFiles { f -> f.isFile && f.extension == EXT }.orEmpty()
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })

    /** A name of its own for a recording that starts now. */
    fun newRecordingFile(context: Context): File {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        var file = File(dir(context), "rec_$stamp.$EXT")
        var n = 2
        while (file.exists()) file = File(dir(context), "rec_${stamp}_${n++}.$EXT")
        return file
    }

    fun displayTitle(file: File): String = file.nameWithoutExtension

    /** The renamed file, or null when the name is taken or the rename fails. */
    fun rename(file: File, title: String): File? {
        val target = File(file.parentFile, "$title.$EXT")
        if (target.exists()) return null
        return if (file.renameTo(target)) target else null
    }
}
