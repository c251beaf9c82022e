/*
 * Shows recording files as list rows with title, timestamp, size, a pending-upload countdown and
 * lock status, plus checkboxes in select mode. Every action (play, upload, archive, unlock,
 * delete, rename commit, selection) is passed to caller-supplied callbacks; the adapter keeps only
 * transient tap and rename state. A single title tap schedules playback after a short main-thread
 * delay, so a second tap on the same title can switch to inline rename instead. editingPath marks
 * the one row in rename mode, and rebinding that row swaps its title for an EditText. Long presses
 * open a popup menu whose items depend on the archive view and the lock state.
 */
package com.ixririo.imaquickrecord.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixririo.imaquickrecord.R
import com.ixririo.imaquickrecord.data.RecordingMetaStore
import com.ixririo.imaquickrecord.util.RecordingFiles
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The file list, path sets and flags are only read here; selection, upload and archive changes are
 * reported through callbacks rather than applied to these collections.
 */
class RecordingFileAdapter(
    private val files: List<File>,
    private val uploadingPaths: Set<String>,
    private val selectedPaths: Set<String>,
    private val selectMode: Boolean,
    private val showingArchive: Boolean,
    private val isUploaded: (File) -> Boolean,
    private val metaOf: (File) -> RecordingMetaStore.Meta,
    private val onUpload: (File) -> Unit,
    private val onDelete: (File) -> Unit,
    private val onPlay: (File) -> Unit,
    private val onRenameCommit: (File, String) -> Unit,
    private val onArchive: (File) -> Unit,
    private val onUnarchive: (File) -> Unit,
    private val onUnlock: (File) -> Unit,
    private val onRelock: (File) -> Unit,
    private val onToggleSelect: (File, Boolean) -> Unit,
) : RecyclerView.Adapter<RecordingFileAdapter.VH>() {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most one delayed play is scheduled at a time; scheduling a new one or cancelling removes
     * the previous runnable from mainHandler.
     */
    private var pendingPlay: Runnable? = null
    /**
     * Tap time and path are compared together, so quick taps on two different titles never count
     * as a double tap.
     */
    private var lastTitleTapAt: Long = 0L
    private var lastTitleTapPath: String? = null
    /**
     * Absolute path of the row in rename mode, or null; only one row can be edited at once.
     */
    private var editingPath: String? = null

    companion object {
        private const val MENU_RENAME = 1
        private const val MENU_DELETE = 2
        private const val MENU_ARCHIVE = 3
        private const val MENU_UNARCHIVE = 4
        private const val MENU_UNLOCK = 5
        private const val MENU_RELOCK = 6
        private const val MENU_UPLOAD = 7
        /**
         * Serves both as the double-tap window and as the delay before a single-tap play fires.
         */
        private const val DOUBLE_TAP_MS = 280L
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cb: CheckBox = itemView.findViewById(R.id.cbSelect)
        val play: ImageButton = itemView.findViewById(R.id.btnPlay)
        val content: View = itemView.findViewById(R.id.contentArea)
        val name: TextView = itemView.findViewById(R.id.tvName)
        val rename: EditText = itemView.findViewById(R.id.etRename)
        val meta: TextView = itemView.findViewById(R.id.tvMeta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recording, parent, false)
        return VH(v)
    }

    override fun getItemCount() = files.size

    /**
     * Every listener is reassigned on each bind, because recycled holders still carry listeners
     * bound to another file.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val file = files[position]
        val ctx = holder.itemView.context
        val m = metaOf(file)
        val pathKey = file.absolutePath
        // Captured once per bind; the listeners below read this snapshot, so a change to
        // editingPath takes effect only after the row is rebound.
        val editing = editingPath == pathKey

        holder.name.text = RecordingFiles.displayTitle(file)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val metaLines = mutableListOf<String>()
        // Size uses integer division: 5000 bytes gives 4 KB, and any file under 1024 bytes shows 0
        // KB.
        metaLines += "${fmt.format(Date(file.lastModified()))} · ${file.length() / 1024} KB"
        if (m.hasPendingUpload && !isUploaded(file)) {
            val left = m.pendingUploadAt - System.currentTimeMillis()
            if (left <= 0) {
                metaLines += ctx.getString(R.string.pending_upload_soon)
            } else {
                // 90 s left gives 1 min; 30 s gives 0, raised to 1 so the text never reads zero
                // minutes; a due time already passed uses the "soon" text instead.
                val min = TimeUnit.MILLISECONDS.toMinutes(left).coerceAtLeast(1)
                metaLines += ctx.getString(R.string.pending_upload_meta, min)
            }
        }
        // The locked label appears only for archived recordings.
        if (m.archived && m.locked) metaLines += ctx.getString(R.string.status_locked)
        holder.meta.text = metaLines.joinToString(" ")

        holder.cb.visibility = if (selectMode) View.VISIBLE else View.GONE
        // The listener is detached before isChecked is set, so restoring a recycled row's state
        // does not report a toggle through onToggleSelect.
        holder.cb.setOnCheckedChangeListener(null)
        holder.cb.isChecked = selectedPaths.contains(pathKey)
        holder.cb.setOnCheckedChangeListener { _, checked -> onToggleSelect(file, checked) }

        holder.play.visibility = if (selectMode || editing) View.GONE else View.VISIBLE
        holder.play.setOnClickListener {
            cancelPendingPlay()
            onPlay(file)
        }

        // Clears the old rename listeners so a recycled holder cannot commit or cancel the
        // previous file's rename.
        holder.rename.setOnEditorActionListener(null)
        holder.rename.onFocusChangeListener = null
        holder.rename.setOnKeyListener(null)

        if (editing) {
            holder.name.visibility = View.GONE
            holder.rename.visibility = View.VISIBLE
            holder.rename.setText(RecordingFiles.displayTitle(file))
            holder.rename.inputType = InputType.TYPE_CLASS_TEXT
            holder.rename.setSelection(holder.rename.text.length)
            holder.rename.requestFocus()
            // The keyboard request is posted to the view's queue so it runs after requestFocus has
            // been handled.
            holder.rename.post {
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(holder.rename, InputMethodManager.SHOW_IMPLICIT)
            }
            holder.rename.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitRename(holder, file)
                    true
                } else {
                    false
                }
            }
            // Losing focus commits the rename; the editingPath check stops a second commit when
            // commitRename itself clears focus.
            holder.rename.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus && editingPath == pathKey) {
                    commitRename(holder, file)
                }
            }
            // Back on key release cancels instead of committing, and returns true to consume the
            // key.
            holder.rename.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    cancelRename(holder)
                    true
                } else {
                    false
                }
            }
        } else {
            holder.name.visibility = View.VISIBLE
            holder.rename.visibility = View.GONE
            hideIme(holder.rename)
        }

        holder.name.setOnClickListener {
            if (selectMode) {
                holder.cb.isChecked = !holder.cb.isChecked
                return@setOnClickListener
            }
            if (editing) return@setOnClickListener
            val now = SystemClock.uptimeMillis()
            // Example: taps at 1000 ms and 1200 ms on the same title differ by 200 < 280, so
            // rename starts; a second tap at 1300 ms counts as a new single tap.
            val isDouble = lastTitleTapPath == pathKey && now - lastTitleTapAt < DOUBLE_TAP_MS
            if (isDouble) {
                cancelPendingPlay()
                // Resetting the path keeps a third quick tap from being read as another double
                // tap.
                lastTitleTapPath = null
                startInlineRename(pathKey)
            } else {
                lastTitleTapPath = pathKey
                lastTitleTapAt = now
                cancelPendingPlay()
                // Play is delayed so a second tap within the window can start inline rename instead.
                pendingPlay = Runnable {
                    // Rechecks editingPath when it fires, so the delayed play is skipped if rename
                    // began on this row in the meantime.
                    if (editingPath != pathKey) onPlay(file)
                }
                mainHandler.postDelayed(pendingPlay!!, DOUBLE_TAP_MS)
            }
        }

        // Taps on the content area play at once, without the double-tap delay used for the title.
        holder.content.setOnClickListener {
            if (editing) return@setOnClickListener
            if (selectMode) holder.cb.isChecked = !holder.cb.isChecked
            else {
                cancelPendingPlay()
                onPlay(file)
            }
        }

        // All three long-press listeners share this logic; returning false in select or edit mode
        // leaves the event unconsumed.
        holder.itemView.setOnLongClickListener {
            if (!selectMode && !editing) {
                cancelPendingPlay()
                showRowMenu(holder.itemView, file, m)
                true
            } else {
                false
            }
        }
        holder.content.setOnLongClickListener {
            if (!selectMode && !editing) {
                cancelPendingPlay()
                showRowMenu(holder.content, file, m)
                true
            } else {
                false
            }
        }
        holder.name.setOnLongClickListener {
            if (!selectMode && !editing) {
                cancelPendingPlay()
                showRowMenu(holder.name, file, m)
                true
            } else {
                false
            }
        }
    }

    /**
     * In the archive view the menu holds Rename, Unarchive, then Unlock if locked or else Relock
     * and Delete; otherwise it holds Rename, Archive and Delete. The upload item always comes
     * last.
     */
    private fun showRowMenu(anchor: View, file: File, m: RecordingMetaStore.Meta) {
        val popup = PopupMenu(anchor.context, anchor)
        val menu = popup.menu
        menu.add(0, MENU_RENAME, 0, R.string.btn_rename)
        if (showingArchive) {
            menu.add(0, MENU_UNARCHIVE, 1, R.string.btn_unarchive)
            if (m.locked) menu.add(0, MENU_UNLOCK, 2, R.string.btn_unlock)
            else {
                menu.add(0, MENU_RELOCK, 2, R.string.btn_relock)
                menu.add(0, MENU_DELETE, 3, R.string.btn_delete)
            }
        } else {
            menu.add(0, MENU_ARCHIVE, 1, R.string.btn_archive)
            menu.add(0, MENU_DELETE, 2, R.string.btn_delete)
        }
        val uploading = uploadingPaths.contains(file.absolutePath)
        val uploaded = isUploaded(file)
        val uploadItem = when {
            uploading -> menu.add(0, MENU_UPLOAD, 4, R.string.btn_uploading)
            uploaded -> menu.add(0, MENU_UPLOAD, 4, R.string.btn_uploaded)
            else -> menu.add(0, MENU_UPLOAD, 4, R.string.btn_upload_ima)
        }
        // The upload label shows the current state; the item can be tapped only when the file is
        // neither uploading nor uploaded.
        uploadItem.isEnabled = !uploading && !uploaded
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_RENAME -> startInlineRename(file.absolutePath)
                MENU_ARCHIVE -> onArchive(file)
                MENU_UNARCHIVE -> onUnarchive(file)
                MENU_UNLOCK -> onUnlock(file)
                MENU_RELOCK -> onRelock(file)
                MENU_DELETE -> onDelete(file)
                MENU_UPLOAD -> onUpload(file)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    /**
     * Rebinds the previously edited row to restore its title, then the new row to show the editor;
     * a path not present in files rebinds nothing.
     */
    private fun startInlineRename(path: String) {
        val previous = editingPath
        editingPath = path
        if (previous != null) {
            val prevIdx = files.indexOfFirst { it.absolutePath == previous }
            if (prevIdx >= 0) notifyItemChanged(prevIdx)
        }
        val idx = files.indexOfFirst { it.absolutePath == path }
        if (idx >= 0) notifyItemChanged(idx)
    }

    /**
     * editingPath is cleared before clearFocus, so the focus listener's guard fails and the commit
     * runs once. The text may be empty and is passed on as is, and this method does not rebind the
     * row.
     */
    private fun commitRename(holder: VH, file: File) {
        if (editingPath != file.absolutePath) return
        val newName = holder.rename.text?.toString().orEmpty()
        editingPath = null
        hideIme(holder.rename)
        holder.rename.clearFocus()
        onRenameCommit(file, newName)
    }

    /**
     * Unlike commit, cancel rebinds the row to restore the title, using its current adapter
     * position and skipping a row that no longer has one.
     */
    private fun cancelRename(holder: VH) {
        editingPath = null
        hideIme(holder.rename)
        holder.rename.clearFocus()
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos)
    }

    private fun cancelPendingPlay() {
        pendingPlay?.let { mainHandler.removeCallbacks(it) }
        pendingPlay = null
    }

    private fun hideIme(view: View) {
        // The safe cast and null-safe call mean nothing happens if the service is unavailable.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
