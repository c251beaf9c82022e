/*
 * Drives the recordings list on the main screen: row order, the archive tab with locking, inline
 * rename with its upload state, single and batch delete, manual upload and the player dialog.
 * Helpers lay the RecyclerView out at a fixed size so rows have views, open a row's popup menu by
 * long press, pick items by their shown title and confirm dialogs with the positive button. Tests
 * that reach the server call connect() first and then check the media and knowledge bases kept by
 * api. Slow results are awaited with waitFor on a toast or a file's state.
 */
package com.ixririo.imaquickrecord.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.tabs.TabLayout
import com.ixririo.imaquickrecord.AppTest
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.ima.ImaUploader
import com.ixririo.imaquickrecord.upload.PendingUploadScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

class RecordingListTest : AppTest() {
    /**
     * Set by open(); every row helper reads it, so calling one before open() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * A RecyclerView makes view holders only during layout, so the list is measured at exactly
     * 1000×2000 and laid out before each lookup. A row outside that area has no holder, and row()
     * then fails on its !!.
     */
    private fun rows(): RecyclerView = activity.findViewById<RecyclerView>(R.id.rvFiles).apply {
        idle()
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    private fun row(i: Int): View = rows().findViewHolderForAdapterPosition(i)!!.itemView

    private fun titles() = (0 until rows().adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.tvName).text.toString() }

    /**
     * Returns the titles of a row's popup menu so a test can check which actions are offered, such
     * as no delete on a locked row.
     */
    private fun menuTitles(i: Int): List<String> {
        row(i).performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    private fun menu(i: Int, title: Int) {
        row(i).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // first throws NoSuchElementException when the title is missing, so an action the row does
        // not offer fails the test here.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == str(title) }
        // Invokes the popup's listener directly with the found item, as a tap on that item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun tab(i: Int) = activity.findViewById<TabLayout>(R.id.tabList).getTabAt(i)!!.select()

    /**
     * Two clicks on the name reveal the EditText, and the IME done action submits the new title.
     */
    private fun rename(i: Int, title: String) {
        val name = row(i).findViewById<TextView>(R.id.tvName)
        name.performClick()
        name.performClick()
        val edit = row(i).findViewById<EditText>(R.id.etRename)
        assertEquals(View.VISIBLE, edit.visibility)
        edit.setText(title)
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    /**
     * Uploads with the test credentials and records the returned media id in the upload history,
     * so the file is already uploaded when the screen opens; the media id is returned for later
     * checks.
     */
    private fun upload(file: File): String =
        ImaUploader(CLIENT_ID, API_KEY, KB_ID).uploadAudio(file).also { app.uploadHistory.markUploaded(file, it) }

    /**
     * Reads the states of the unique work named after the file, so a rename's cancelled old work
     * and enqueued new work can both be checked.
     */
    private fun work(file: File) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("delayed_upload:${file.name}").get().map { it.state }

    @Test
    fun tabsArchiveUnarchiveUnlockAndRelock() {
        recording("a.m4a", 1_000_000)
        val b = recording("b.m4a", 2_000_000)
        open()
        // b is listed before a; archiving b leaves only a on the first tab and marks b both
        // archived and locked.
        assertEquals(listOf("b", "a"), titles())
        menu(0, R.string.btn_archive)
        assertEquals(listOf("a"), titles())
        assertTrue(app.recordingMeta.isArchived(b) && app.recordingMeta.isLocked(b))

        tab(1)
        assertEquals(str(R.string.archive_files), activity.findViewById<TextView>(R.id.tvListTitle).text)
        assertEquals(listOf("b"), titles())
        assertTrue(row(0).findViewById<TextView>(R.id.tvMeta).text.contains(str(R.string.status_locked)))
        // While b is locked its menu offers no delete, and unlocking adds it.
        assertFalse(str(R.string.btn_delete) in menuTitles(0))
        menu(0, R.string.btn_unlock)
        assertFalse(app.recordingMeta.isLocked(b))
        assertTrue(str(R.string.btn_delete) in menuTitles(0))
        menu(0, R.string.btn_relock)
        assertTrue(app.recordingMeta.isLocked(b))
        menu(0, R.string.btn_unarchive)
        assertEquals(emptyList<String>(), titles())
        assertEquals(str(R.string.empty_archive), activity.findViewById<TextView>(R.id.tvEmpty).text)
        tab(0)
        assertEquals(listOf("b", "a"), titles())
    }

    @Test
    fun inlineRenameMovesItsStateAndRefusesBadNames() {
        connect()
        recording("taken.m4a", 1_000_000)
        val a = recording("a.m4a")
        val mediaId = upload(a)
        PendingUploadScheduler.schedule(app, a)
        open()
        rename(0, "新名字")
        val renamed = File(a.parentFile, "新名字.m4a")
        assertTrue(renamed.exists() && !a.exists())
        // The rename carries the remote media id, the pending-upload flag and the scheduled work
        // over to the new name. The server's title follows once the rename toast appears.
        assertEquals(mediaId, app.uploadHistory.mediaIdOf(renamed))
        assertTrue(app.recordingMeta.get(renamed).hasPendingUpload)
        assertFalse(app.recordingMeta.get(a).hasPendingUpload)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work(renamed))
        assertEquals(listOf(WorkInfo.State.CANCELLED), work(a))
        waitFor("the remote rename") { toast() == str(R.string.rename_ok_remote) }
        assertEquals("新名字", api.media[mediaId]!!.title)

        // A blank name and the name of an existing file are each refused with their own toast, and
        // the list keeps the earlier names.
        rename(0, "  ")
        assertEquals(str(R.string.rename_empty), toast())
        rename(0, "taken")
        assertEquals(str(R.string.rename_exists), toast())
        assertEquals(listOf("新名字", "taken"), titles())
    }

    @Test
    fun deleteAsksFirstAndRemovesTheRemoteCopy() {
        connect()
        val a = recording("a.m4a")
        upload(a)
        open()
        menu(0, R.string.btn_delete)
        // Choosing delete only asks; the file stays until the dialog is confirmed, and then the
        // remote copy leaves the knowledge base too.
        assertTrue(a.exists())
        confirm()
        waitFor("the delete") { toast() == str(R.string.delete_ok_remote) }
        assertFalse(a.exists())
        assertTrue(api.knowledge(KB_ID).isEmpty())
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun batchDeleteSkipsLockedArchivedFiles() {
        val locked = recording("locked.m4a")
        val open = recording("open.m4a")
        // Archiving locks a file, so locked.m4a stays locked while open.m4a is unlocked by hand.
        app.recordingMeta.setArchived(locked, true)
        app.recordingMeta.setArchived(open, true)
        app.recordingMeta.setLocked(open, false)
        open()
        tab(1)
        activity.findViewById<View>(R.id.btnSelectMode).performClick()
        activity.findViewById<View>(R.id.btnSelectAll).performClick()
        activity.findViewById<View>(R.id.btnBatchDelete).performClick()
        confirm()
        waitFor("the batch delete") { !open.exists() }
        assertTrue(locked.exists())
        // Select all takes both rows, but only the unlocked one is deleted. The toast joins the
        // deleted count and the skipped count, 1 each, with a newline.
        assertEquals(str(R.string.batch_delete_done, 1) + "\n" + str(R.string.batch_skip_locked, 1), toast())
        assertEquals(listOf("locked"), titles())
    }

    @Test
    fun manualUploadMarksTheRowAndCancelsThePendingOne() {
        connect()
        val a = recording("a.m4a")
        PendingUploadScheduler.schedule(app, a)
        open()
        menu(0, R.string.btn_upload_ima)
        waitFor("the upload") { app.uploadHistory.isUploaded(a) }
        assertEquals(str(R.string.upload_ok), toast())
        assertFalse(app.recordingMeta.get(a).hasPendingUpload)
        // Uploading by hand clears the pending flag and cancels the scheduled work, and the row's
        // menu then shows the uploaded entry.
        assertEquals(listOf(WorkInfo.State.CANCELLED), work(a))
        assertEquals(1, api.knowledge(KB_ID).size)
        assertTrue(str(R.string.btn_uploaded) in menuTitles(0))
    }

    @Test
    fun manualUploadReportsARefusedKey() {
        app.securePrefs.saveOpenApiCredentials(CLIENT_ID, "ima_sk_wrong_key_0000000")
        app.securePrefs.saveKnowledgeBase(KB_ID, "录音")
        val a = recording("a.m4a")
        open()
        menu(0, R.string.btn_upload_ima)
        // Only the start of the toast is compared with upload_fail formatted with an empty string,
        // because the toast also carries the server's error, here code=401.
        waitFor("the upload") { toast()?.startsWith(str(R.string.upload_fail, "")) == true }
        assertTrue(toast()!!.contains("code=401"))
        assertFalse(app.uploadHistory.isUploaded(a))
    }

    @Test
    fun tappingARowOpensThePlayer() {
        recording("a.m4a")
        open()
        row(0).findViewById<View>(R.id.contentArea).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val play = dialog.findViewById<TextView>(R.id.btnPlayPause)
        val pos = dialog.findViewById<TextView>(R.id.tvPos)
        assertEquals("a", dialog.findViewById<TextView>(R.id.tvPlayerTitle).text)
        assertEquals("00:03", dialog.findViewById<TextView>(R.id.tvDur).text)
        play.performClick()
        assertEquals(str(R.string.btn_pause), play.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Positions show whole seconds rounded down: 1500 ms of playback reads 00:01, and a seek
        // to 2500 ms reads 00:02.
        assertEquals("00:01", pos.text)
        play.performClick()
        assertEquals(str(R.string.btn_play), play.text)
        val seek = dialog.findViewById<SeekBar>(R.id.seekBar)
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 2500, true)
        idle()
        assertEquals("00:02", pos.text)
        // Skipping back from 2.5 s lands on 00:00.
        dialog.findViewById<View>(R.id.btnSkipBack).performClick()
        idle()
        assertEquals("00:00", pos.text)
    }
}
