/*
 * Drives a RecyclerView of recordings that is split into a local tab and an archive tab, and
 * builds a new RecordingFileAdapter on every change instead of updating rows in place. attach()
 * wires the buttons, the tabs and a lifecycle observer that reloads the list on resume and runs a
 * main-looper ticker until pause. Row callbacks lead to private actions (upload, delete, rename,
 * archive, lock) that update the app-wide upload history and recording metadata and cancel or
 * migrate scheduled uploads. When a file was uploaded and credentials exist, deletes and renames
 * are also sent to the remote service on Dispatchers.IO. uploadingPaths and selectedPaths are
 * handed to each adapter by reference, so their contents survive adapter rebuilds.
 */
package com.ixririo.imaquickrecord.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ixririo.imaquickrecord.ImaQuickRecordApp
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.ima.ImaUploader
import com.ixririo.imaquickrecord.upload.PendingUploadScheduler
import com.ixririo.imaquickrecord.util.RecordingFiles

import java.io.File
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every view after tabLayout is optional, and each use of them is null-safe. An autoRefreshMs of
 * zero or less turns the periodic ticker off, though the list still reloads on resume.
 */
class RecordingListController(
    private val activity: AppCompatActivity,
    private val recyclerView: RecyclerView,
    private val emptyView: TextView,
    private val tabLayout: TabLayout,
    private val listTitle: TextView? = null,
    private val selectModeButton: MaterialButton? = null,
    private val batchBar: View? = null,
    private val selectAllButton: View? = null,
    private val batchDeleteButton: View? = null,
    private val autoRefreshMs: Long = 30_000L,
) {
    /**
     * True only while tab position 1 is selected. It decides which files currentVisibleFiles keeps
     * and which title and empty text are shown.
     */
    private var showingArchive = false
    private var selectMode = false
    /**
     * Absolute paths of files whose upload is in flight. add() returning false is what blocks a
     * second upload of the same file, and each adapter receives this same set.
     */
    private val uploadingPaths = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Absolute paths ticked in select mode. The adapter changes it through onToggleSelect, and it
     * is cleared whenever select mode ends or the tab changes.
     */
    private val selectedPaths = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Bound to the main looper, so the ticker and its list rebuilds run on the UI thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())

    // Periodically reloads the list while the activity is resumed.
    private val refreshTicker =
        object : Runnable {
            override fun run() {
                // The ticker posts itself again only while the activity is not finishing, so a
                // finishing activity stops the chain without needing a pause.
                if (!activity.isFinishing) {
                    refreshFileList()
                    refreshHandler.postDelayed(this, autoRefreshMs)
                }
            }
        }

    /**
     * Call this once after construction. Each call adds another tab listener and another lifecycle
     * observer, while the click listeners are only replaced.
     */
    fun attach() {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        selectModeButton?.setOnClickListener { toggleSelectMode() }
        selectAllButton?.setOnClickListener { selectAllVisible() }
        batchDeleteButton?.setOnClickListener { confirmBatchDelete() }
        setupTabs()
        activity.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        refreshFileList()
                        // Removing any pending ticker before posting keeps repeated resumes from
                        // stacking two chains. With the default of 30000, a resume reloads at once
                        // and then again every 30 seconds.
                        refreshHandler.removeCallbacks(refreshTicker)
                        if (autoRefreshMs > 0) {
                            refreshHandler.postDelayed(refreshTicker, autoRefreshMs)
                        }
                    }
                    // Pausing drops the pending ticker, so no reloads happen in the background.
                    // The next resume restarts the ticker.
                    Lifecycle.Event.ON_PAUSE -> refreshHandler.removeCallbacks(refreshTicker)
                    else -> {}
                }
            },
        )
    }

    /**
     * Public entry for callers outside this class, for example after a new recording is saved.
     */
    fun refresh() {
        refreshFileList()
    }

    private fun setupTabs() {
        // Tabs are added only when the layout has none, so tabs declared in the layout are kept.
        // Either way, position 1 is read as the archive tab.
        if (tabLayout.tabCount == 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_local))
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_archive))
        }
        tabLayout.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab counts as not position 1, so it shows local files.
                    showingArchive = tab?.position == 1
                    // Switching tabs leaves select mode and empties the selection. Paths ticked on
                    // one tab therefore never reach a batch delete started on the other.
                    if (selectMode) {
                        selectMode = false
                        selectedPaths.clear()
                        selectModeButton?.setText(R.string.btn_select)
                        batchBar?.visibility = View.GONE
                    }
                    listTitle?.setText(
                        if (showingArchive) R.string.archive_files else R.string.recent_files,
                    )
                    refreshFileList()
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {}

                override fun onTabUnselected(tab: TabLayout.Tab?) {}
            },
        )
    }

    /**
     * Leaving select mode discards the selection. The list is rebuilt so the new adapter gets the
     * current selectMode flag.
     */
    private fun toggleSelectMode() {
        selectMode = !selectMode
        if (!selectMode) selectedPaths.clear()
        selectModeButton?.setText(if (selectMode) R.string.btn_cancel_select else R.string.btn_select)
        batchBar?.visibility = if (selectMode) View.VISIBLE else View.GONE
        refreshFileList()
    }

    /**
     * Reads the recent files from disk on every call and keeps those whose archived flag matches
     * the current tab.
     */
    private fun currentVisibleFiles(): List<File> {
        val meta = ImaQuickRecordApp.instance.recordingMeta
        return RecordingFiles
            .listRecent(activity)
            .filter { meta.isArchived(it) == showingArchive }
    }

    /**
     * Replaces the selection rather than adding to it, so only the files on the current tab end up
     * selected.
     */
    private fun selectAllVisible() {
        val files = currentVisibleFiles()
        selectedPaths.clear()
        selectedPaths.addAll(files.map { it.absolutePath })
        refreshFileList()
    }

    private fun confirmBatchDelete() {
        // Takes a copy, so the count in the dialog and the files deleted stay fixed even if ticks
        // change while the dialog is open.
        val paths = selectedPaths.toList()
        if (paths.isEmpty()) {
            Toast.makeText(activity, "请先勾选文件", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog
            .Builder(activity)
            .setTitle(R.string.batch_delete_confirm_title)
            .setMessage(activity.getString(R.string.batch_delete_confirm_message, paths.size))
            .setPositiveButton(R.string.btn_batch_delete) { _, _ ->
                batchDelete(paths.map { File(it) })
            }.setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Deletes files one after another in the activity's lifecycle scope. Files that are both
     * archived and locked are skipped and counted. Every other file has its scheduled upload
     * cancelled, and its remote copy is deleted when one exists, with remote errors ignored. Only
     * files that are gone from disk afterwards have their history, metadata and selection cleared.
     */
    private fun batchDelete(files: List<File>) {
        val app = ImaQuickRecordApp.instance
        val securePrefs = app.securePrefs
        val uploadHistory = app.uploadHistory
        val recordingMeta = app.recordingMeta
        activity.lifecycleScope.launch {
            var ok = 0
            var skipped = 0
            for (file in files) {
                if (recordingMeta.isArchived(file) && recordingMeta.isLocked(file)) {
                    skipped++
                    continue
                }
                PendingUploadScheduler.cancel(activity, file)
                val wasUploaded = uploadHistory.isUploaded(file)
                val mediaId = uploadHistory.mediaIdOf(file)
                // The remote delete runs only when the file is recorded as uploaded and
                // credentials are stored. The media id read above is passed along with the file
                // name.
                if (wasUploaded && securePrefs.hasCredentials()) {
                    withContext(Dispatchers.IO) {
                        try {
                            ImaUploader(
                                securePrefs.clientId,
                                securePrefs.apiKey,
                                securePrefs.knowledgeBaseId,
                            ).tryDeleteRemote(file.name, mediaId)
                        } catch (_: Exception) {
                        }
                    }
                }
                // A file that was already missing counts as deleted too, so its stale history and
                // metadata are still cleared.
                if (file.delete() || !file.exists()) {
                    uploadHistory.clear(file)
                    recordingMeta.clear(file)
                    selectedPaths.remove(file.absolutePath)
                    ok++
                }
            }
            // toggleSelectMode itself refreshes the list, so only one of the two calls is needed.
            if (selectMode) toggleSelectMode() else refreshFileList()
            val msg =
                buildString {
                    // For example, with 3 files selected and 1 of them archived and locked, 2 are
                    // deleted, so the message reports 2 and adds a second line reporting 1
                    // skipped.
                    append(activity.getString(R.string.batch_delete_done, ok))
                    if (skipped > 0) {
                        append('\n')
                        append(activity.getString(R.string.batch_skip_locked, skipped))
                    }
                }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rebuilds the whole adapter from a fresh disk listing, and every action below ends by calling
     * this. The empty view is shown only when the current tab has no files.
     */
    private fun refreshFileList() {
        val files = currentVisibleFiles()
        val app = ImaQuickRecordApp.instance
        val uploadHistory = app.uploadHistory
        val recordingMeta = app.recordingMeta
        emptyView.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        emptyView.setText(if (showingArchive) R.string.empty_archive else R.string.empty_files)
        recyclerView.adapter =
            RecordingFileAdapter(
                files = files,
                uploadingPaths = uploadingPaths,
                selectedPaths = selectedPaths,
                selectMode = selectMode,
                showingArchive = showingArchive,
                isUploaded = { uploadHistory.isUploaded(it) },
                metaOf = { recordingMeta.get(it) },
                onUpload = { uploadRecording(it) },
                onDelete = { confirmDelete(it) },
                onPlay = { PlaybackDialog.show(activity, it) },
                onRenameCommit = { file, title -> renameRecording(file, title) },
                onArchive = { archiveRecording(it) },
                onUnarchive = { unarchiveRecording(it) },
                onUnlock = { unlockRecording(it) },
                onRelock = { relockRecording(it) },
                onToggleSelect = { file, checked ->
                    if (checked) selectedPaths.add(file.absolutePath) else selectedPaths.remove(file.absolutePath)
                },
            )
    }

    /**
     * Archiving cancels any scheduled upload for the file. Unarchiving below does not schedule a
     * new one.
     */
    private fun archiveRecording(file: File) {
        PendingUploadScheduler.cancel(activity, file)
        ImaQuickRecordApp.instance.recordingMeta.setArchived(file, true)
        Toast.makeText(activity, R.string.archive_ok, Toast.LENGTH_SHORT).show()
        refreshFileList()
    }

    private fun unarchiveRecording(file: File) {
        ImaQuickRecordApp.instance.recordingMeta.setArchived(file, false)
        Toast.makeText(activity, R.string.unarchive_ok, Toast.LENGTH_SHORT).show()
        refreshFileList()
    }

    /**
     * Clears only the lock flag and leaves the archived flag as it is.
     */
    private fun unlockRecording(file: File) {
        ImaQuickRecordApp.instance.recordingMeta.setLocked(file, false)
        Toast.makeText(activity, R.string.unlock_ok, Toast.LENGTH_SHORT).show()
        refreshFileList()
    }

    /**
     * Sets the lock flag again. Together with archived, this makes both delete paths refuse the
     * file.
     */
    private fun relockRecording(file: File) {
        ImaQuickRecordApp.instance.recordingMeta.setLocked(file, true)
        Toast.makeText(activity, R.string.relock_ok, Toast.LENGTH_SHORT).show()
        refreshFileList()
    }

    /**
     * Title rules: the title is trimmed first, so "  Notes " becomes "Notes". An empty result is
     * rejected, and a result equal to the current display title, or to the file name ignoring
     * case, is treated as no change. Each early exit rebuilds the list from disk.
     */
    private fun renameRecording(
        file: File,
        newTitle: String,
    ) {
        val trimmed = newTitle.trim()
        if (trimmed.isEmpty()) {
            Toast.makeText(activity, R.string.rename_empty, Toast.LENGTH_SHORT).show()
            refreshFileList()
            return
        }
        if (trimmed == RecordingFiles.displayTitle(file) ||
            trimmed.equals(file.name, ignoreCase = true)
        ) {
            refreshFileList()
            return
        }
        val app = ImaQuickRecordApp.instance
        val securePrefs = app.securePrefs
        val uploadHistory = app.uploadHistory
        val recordingMeta = app.recordingMeta
        // Upload state, media id and old name are read before the rename, because the stored
        // records are then moved to the new file and the remote copy is still known by the old
        // name.
        val wasUploaded = uploadHistory.isUploaded(file)
        val mediaId = uploadHistory.mediaIdOf(file)
        val oldRemoteName = file.name
        val renamed = RecordingFiles.rename(file, trimmed)
        // A null result leaves the file and all its records untouched and only shows the
        // rename_exists toast.
        if (renamed == null) {
            Toast.makeText(activity, R.string.rename_exists, Toast.LENGTH_LONG).show()
            refreshFileList()
            return
        }
        // History, metadata and the scheduled upload are moved to the new file before the list is
        // rebuilt, so the new row keeps its uploaded state.
        uploadHistory.migrateRename(file, renamed)
        recordingMeta.migrateRename(file, renamed)
        PendingUploadScheduler.migrateRename(activity, file, renamed)
        // Carry an existing selection over to the renamed file.
        if (selectedPaths.remove(file.absolutePath)) {
            selectedPaths.add(renamed.absolutePath)
        }
        refreshFileList()
        // The remote rename is attempted only for files recorded as uploaded, with credentials
        // stored. It names the remote copy by the old file name and gives it the new display
        // title.
        if (wasUploaded && securePrefs.hasCredentials()) {
            activity.lifecycleScope.launch {
                val err =
                    withContext(Dispatchers.IO) {
                        try {
                            ImaUploader(
                                securePrefs.clientId,
                                securePrefs.apiKey,
                                securePrefs.knowledgeBaseId,
                            ).tryRenameRemote(oldRemoteName, RecordingFiles.displayTitle(renamed), mediaId)
                        } catch (e: Exception) {
                            // A caught exception becomes an error string, so a null err from
                            // tryRenameRemote is the only case treated as success.
                            e.message ?: "unknown"
                        }
                    }
                if (err == null) {
                    Toast.makeText(activity, R.string.rename_ok_remote, Toast.LENGTH_SHORT).show()
                } else {
                    Toast
                        .makeText(
                            activity,
                            activity.getString(R.string.rename_local_remote_fail, err),
                            Toast.LENGTH_LONG,
                        ).show()
                }
            }
            // Returning here keeps the plain rename_ok toast from also showing after the remote
            // result toast.
            return
        }
        Toast.makeText(activity, R.string.rename_ok, Toast.LENGTH_SHORT).show()
    }

    /**
     * The check for archived and locked files happens before the dialog, so the user is never
     * asked to confirm a delete that is not allowed.
     */
    private fun confirmDelete(file: File) {
        val meta = ImaQuickRecordApp.instance.recordingMeta.get(file)
        if (meta.archived && meta.locked) {
            Toast.makeText(activity, R.string.delete_locked_hint, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog
            .Builder(activity)
            .setTitle(R.string.delete_confirm_title)
            .setMessage(R.string.delete_confirm_message)
            .setPositiveButton(R.string.btn_delete) { _, _ ->
                deleteRecording(file)
            }.setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Upload state and media id are read, and the scheduled upload is cancelled, before the
     * coroutine starts. The remote delete is then awaited before the local file is touched.
     */
    private fun deleteRecording(file: File) {
        val app = ImaQuickRecordApp.instance
        val securePrefs = app.securePrefs
        val uploadHistory = app.uploadHistory
        val recordingMeta = app.recordingMeta
        val wasUploaded = uploadHistory.isUploaded(file)
        val mediaId = uploadHistory.mediaIdOf(file)
        PendingUploadScheduler.cancel(activity, file)

        activity.lifecycleScope.launch {
            // A remote delete is attempted only for files recorded as uploaded, with credentials
            // stored. Otherwise remoteErr stays null.
            val didRemote = wasUploaded && securePrefs.hasCredentials()
            val remoteErr =
                if (didRemote) {
                    withContext(Dispatchers.IO) {
                        try {
                            ImaUploader(
                                securePrefs.clientId,
                                securePrefs.apiKey,
                                securePrefs.knowledgeBaseId,
                            ).tryDeleteRemote(file.name, mediaId)
                        } catch (e: Exception) {
                            e.message ?: "unknown"
                        }
                    }
                } else {
                    null
                }
            val localErr =
                if (file.delete() || !file.exists()) {
                    null
                } else {
                    "本地文件删除失败"
                }
            // A file still on disk keeps its history and metadata, as in the batch delete.
            if (localErr == null) {
                uploadHistory.clear(file)
                recordingMeta.clear(file)
            }
            refreshFileList()
            // A local failure is reported first, whatever the remote result was. The else branch
            // covers files that were never uploaded.
            when {
                localErr != null ->
                    Toast
                        .makeText(
                            activity,
                            activity.getString(R.string.delete_fail, localErr),
                            Toast.LENGTH_LONG,
                        ).show()

                wasUploaded && remoteErr == null ->
                    Toast.makeText(activity, R.string.delete_ok_remote, Toast.LENGTH_SHORT).show()

                wasUploaded && remoteErr != null ->
                    Toast
                        .makeText(
                            activity,
                            activity.getString(R.string.delete_local_remote_fail, remoteErr),
                            Toast.LENGTH_LONG,
                        ).show()

                else ->
                    Toast.makeText(activity, R.string.delete_ok, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Uploads one file in the lifecycle scope. Its path sits in uploadingPaths for the whole time,
     * so the row can show progress.
     */
    private fun uploadRecording(file: File) {
        val app = ImaQuickRecordApp.instance
        val securePrefs = app.securePrefs
        // Without credentials, nothing is queued. The user is sent to SettingsActivity instead.
        if (!securePrefs.hasCredentials()) {
            Toast.makeText(activity, R.string.need_kb_for_upload, Toast.LENGTH_LONG).show()
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
            return
        }
        val key = file.absolutePath
        // A second tap while the same file is still uploading is ignored.
        if (!uploadingPaths.add(key)) return

        // The scheduled upload for the file is cancelled so it cannot run on top of this manual
        // one. The refresh right after shows the in-progress row.
        PendingUploadScheduler.cancel(activity, file)
        refreshFileList()
        activity.lifecycleScope.launch {
            try {
                val mediaId =
                    withContext(Dispatchers.IO) {
                        ImaUploader(
                            securePrefs.clientId,
                            securePrefs.apiKey,
                            securePrefs.knowledgeBaseId,
                        ).uploadAudio(file)
                    }
                // The media id returned here is stored and read later by delete and rename to find
                // the remote copy.
                app.uploadHistory.markUploaded(file, mediaId)
                Toast.makeText(activity, R.string.upload_ok, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast
                    .makeText(
                        activity,
                        activity.getString(R.string.upload_fail, e.message ?: "unknown"),
                        Toast.LENGTH_LONG,
                    ).show()
            } finally {
                // The path is removed in finally, so a failed upload can be started again and the
                // row leaves its in-progress state.
                uploadingPaths.remove(key)
                refreshFileList()
            }
        }
    }
}
