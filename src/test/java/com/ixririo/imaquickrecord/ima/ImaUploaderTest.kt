/*
 * Exercises ImaUploader against the local OpenAPI server object: the upload, lookup, rename and
 * delete round trip, paging when searching by title, a refused key, and an empty file. Assertions
 * read the server's stored knowledge and media directly, so each call's effect is checked on the
 * server's side and not only through return values.
 */
package com.ixririo.imaquickrecord.ima

import com.ixririo.imaquickrecord.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ImaUploaderTest : AppTest() {
    @Test
    fun uploadsFindsRenamesAndDeletesARecording() {
        val file = recording("rec_01.m4a")
        // Passing cacheDir lets the test check afterwards that no ima_upload_ temporary file is
        // left behind.
        val uploader = ImaUploader(CLIENT_ID, API_KEY, KB_ID, app.cacheDir)
        val mediaId = uploader.uploadAudio(file)
        val stored = api.knowledge(KB_ID).single()
        assertEquals(mediaId, stored.id)
        assertEquals("rec_01.m4a", stored.title)
        assertTrue(stored.bytes!!.contentEquals(file.readBytes()))
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("ima_upload_") })

        assertEquals(mediaId, uploader.findMediaIdByTitle("rec_01.m4a"))
        // tryRenameRemote and tryDeleteRemote return null on success and a message otherwise. With
        // a null media id, the rename still finds the media by its title.
        assertNull(uploader.tryRenameRemote("rec_01.m4a", "会议记录", null))
        assertEquals("会议记录", stored.title)
        assertNull(uploader.tryDeleteRemote("会议记录", mediaId))
        assertTrue(api.knowledge(KB_ID).isEmpty())
        // Once the media is deleted, nothing matches the title and no id is given, so an error
        // text comes back.
        assertTrue(uploader.tryDeleteRemote("会议记录", null)!!.startsWith("未找到云端 media_id"))
    }

    @Test
    fun findsAMediaPastTheFirstListPage() {
        val uploader = ImaUploader(CLIENT_ID, API_KEY, KB_ID)
        val ids = (1..55).map { uploader.uploadAudio(recording("r$it.m4a")) }
        // The search finds nothing for a title that no longer holds the file name, so the list is paged.
        api.media[ids.last()]!!.title = "x"
        assertNull(uploader.findMediaIdByTitle("r55.m4a"))
        // "r50.m4a" holds "r5" but is another recording's.
        api.media[ids[4]]!!.title = "x"
        assertNull(uploader.findMediaIdByTitle("r5.m4a"))
        // A title made of the name's stem plus a suffix such as " (2)" still counts as a match, so
        // r55.m4a finds the media titled "r55 (2)".
        api.media[ids.last()]!!.title = "r55 (2)"
        assertEquals(ids.last(), uploader.findMediaIdByTitle("r55.m4a"))
    }

    @Test
    fun aWrongKeyIsRefused() {
        val uploader = ImaUploader(CLIENT_ID, "ima_sk_wrong_key_0000000", KB_ID)
        val e = assertThrows(IllegalStateException::class.java) { uploader.uploadAudio(recording("a.m4a")) }
        assertTrue(e.message!!.startsWith("create_media code=401"))
        assertTrue(api.media.isEmpty())
        // Delete with an explicit id reports the 401 in its returned message rather than throwing.
        assertTrue(uploader.tryDeleteRemote("a.m4a", "media_1")!!.contains("code=401"))
        assertThrows(IllegalStateException::class.java) { uploader.listAddableKnowledgeBases() }
    }

    @Test
    fun anEmptyFileFailsBeforeAnyCall() {
        val file = recording("empty.m4a").apply { writeBytes(ByteArray(0)) }
        // The empty file is refused with IllegalArgumentException before any request is made, so
        // the server records no media.
        assertThrows(IllegalArgumentException::class.java) { ImaUploader(CLIENT_ID, API_KEY, KB_ID).uploadAudio(file) }
        assertTrue(api.media.isEmpty())
    }
}
