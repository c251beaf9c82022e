/*
 * Checks the app's persisted stores (recording meta, upload history and secure preferences) and
 * the credentials text parser. Each test writes through the app's instances and reads the values
 * back. Some reads go through a new SecurePrefs, to show that values reach storage and not only
 * memory.
 */
package com.ixririo.imaquickrecord.data

import android.content.Context
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.ima.ImaCredentialsParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StoresTest : AppTest() {
    @Test
    fun archivingLocksAndDropsThePendingUploadWhileUnarchivingUnlocks() {
        val meta = app.recordingMeta
        val file = File("a.m4a")
        meta.markPending(file, 5_000L, "kb")
        meta.setArchived(file, true)
        // Archiving sets locked and clears the pending time, but the knowledge base id stays.
        assertEquals(RecordingMetaStore.Meta(archived = true, locked = true, knowledgeBaseId = "kb"), meta.get(file))
        meta.setArchived(file, false)
        assertFalse(meta.isLocked(file))
        // A blank id in a new pending mark does not overwrite the stored one.
        meta.markPending(file, 9_000L, "")
        assertEquals("kb", meta.get(file).knowledgeBaseId)
        meta.migrateRename(file, File("b.m4a"))
        // After the rename, the old name reads back as the default Meta and the new name carries
        // the pending time.
        assertEquals(RecordingMetaStore.Meta(), meta.get(file))
        assertEquals(9_000L, meta.getByName("b.m4a").pendingUploadAt)
        // A corrupt JSON value under the meta: key prefix reads as the default Meta rather than
        // throwing.
        app.getSharedPreferences("ima_recording_meta", Context.MODE_PRIVATE).edit().putString("meta:c.m4a", "{").commit()
        assertEquals(RecordingMetaStore.Meta(), meta.getByName("c.m4a"))
    }

    @Test
    fun uploadHistoryKeepsItsMediaIdThroughRenames() {
        val history = app.uploadHistory
        val a = File("a.m4a")
        history.markUploaded(a, "m1")
        // Marking again with an empty media id keeps m1.
        history.markUploaded(a, "")
        history.migrateRename(a, File("b.m4a"))
        assertFalse(history.isUploaded(a))
        assertEquals("m1", history.mediaIdOf(File("b.m4a")))
        // Renaming a name that was never uploaded leaves the target unmarked.
        history.migrateRename(File("never.m4a"), File("c.m4a"))
        assertFalse(history.isUploaded(File("c.m4a")))
    }

    @Test
    fun securePrefsSurviveARestartAndKeepAutoUploadWhenCleared() {
        // On save, the surrounding spaces, the quotes and the trailing full-width parenthesised
        // text are all stripped from the inputs.
        app.securePrefs.saveOpenApiCredentials(" \"$CLIENT_ID\" ", "$API_KEY（复制于网页）")
        app.securePrefs.autoUpload = true
        val reopened = SecurePrefs(app)
        assertEquals(CLIENT_ID, reopened.clientId)
        assertEquals(API_KEY, reopened.apiKey)
        // hasCredentials also needs a knowledge base id. Once one is set, even with spaces around
        // it, the check passes.
        assertFalse(reopened.hasCredentials())
        reopened.knowledgeBaseId = " kb_1 "
        assertTrue(SecurePrefs(app).hasCredentials())
        reopened.clearCredentials()
        // clearCredentials removes the client id and key but leaves autoUpload on.
        assertFalse(SecurePrefs(app).hasOpenApiCredentials())
        assertTrue(SecurePrefs(app).autoUpload)
    }

    @Test
    fun credentialsParserReadsEachSharedForm() {
        val id = "abcdef123456"
        val key = "ima_sk_0123456789abcdef"
        assertEquals(ImaCredentialsParser.Credentials(id, key), ImaCredentialsParser.parse("Client ID：$id，API Key：$key"))
        assertEquals(ImaCredentialsParser.Credentials(id, key), ImaCredentialsParser.parse("客户端ID\n$id\n密钥\n$key"))
        assertEquals(ImaCredentialsParser.Credentials(id, key), ImaCredentialsParser.parse("""x {"clientId":"$id","apiKey":"$key"} y"""))
        // A labelled key without the ima_sk_ prefix gives way to one that has it.
        assertEquals(key, ImaCredentialsParser.parse("Client ID: $id\nAPI Key: plainkey0123456789\n$key")!!.apiKey)
        // parse returns null when the JSON holds only a client id and the key lies outside it. It
        // also returns null when the key given is a masked one.
        assertNull(ImaCredentialsParser.parse("""{"clientId":"$id"} API Key: $key"""))
        assertNull(ImaCredentialsParser.parse("Client ID: $id\nAPI Key: ${ImaCredentialsParser.mask(key)}"))
        // For the 23-character key, mask keeps the first four and the last four characters and
        // appends the length. For a 9-character value it shows only the length.
        assertEquals("ima_…cdef (len=23)", ImaCredentialsParser.mask(key))
        assertEquals("…(len=9)", ImaCredentialsParser.mask("123456789"))
    }
}
