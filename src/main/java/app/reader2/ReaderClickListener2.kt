/*
 * Runs one reader action on a click, chosen by the id fixed at construction, against the
 * ReaderActivity's selection, overlays, highlights, book loading and info panel. Actions that use
 * a quote read activeSelection at click time and do nothing when it is null. Saves and reloads run
 * in the activity's lifecycleScope, so they stop when that scope is cancelled.
 */
package app.reader2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.caldeno.app.ui.reader.ReaderActivity
import kotlinx.coroutines.launch

/**
 * Each instance serves one action for its whole life, and the clicked view is ignored.
 */
class ReaderClickListener2(
    val activity: ReaderActivity,
    val id: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Ids 0 to 2 use the selection, 3 to 8 set the highlight, 9 retries loading, 10 and 12
        // save annotations, 11 closes the note editor, and 13 and 14 close the info panel.
        when (id) {
            0 -> {
                val selection = activity.activeSelection
                if (selection != null) {
                    val activityHolder = activity.activityHolderLazy.value
                    val text = selection.text
                    // The chooser is started from the activity held by the object taken from
                    // activityHolderLazy.
                    val host = activityHolder.activity
                    // The selected text is sent as plain text through a system chooser, so the
                    // user picks the receiving app.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                    host.startActivity(Intent.createChooser(intent, "Поделиться цитатой"))
                }
            }

            1 -> {
                val selection = activity.activeSelection
                if (selection != null) {
                    val activityHolder = activity.activityHolderLazy.value
                    val text = selection.text
                    val host = activityHolder.activity
                    // The selection replaces the primary clip, and a short toast confirms the
                    // copy.
                    val clipboard = host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Цитата", text))
                    Toast.makeText(host, "Цитата скопирована", Toast.LENGTH_SHORT).show()
                }
            }

            2 -> {
                val selection = activity.activeSelection
                if (selection != null) {
                    // Fills the editor with the quote and an empty input, swaps the selection
                    // overlay for the editor, focuses the input, and then refreshes the system
                    // bars for the new overlay state.
                    activity.binding.noteEditorQuote.setText(selection.text)
                    activity.binding.noteEditorInput.setText("")
                    activity.binding.noteEditorOverlay.visibility = View.VISIBLE
                    activity.binding.readerSelectionOverlay.visibility = View.GONE
                    activity.binding.noteEditorInput.requestFocus()
                    activity.updateSystemBars()
                }
            }

            3 -> {
                // Passing null clears the highlight, while ids 4 to 8 pass fixed colour strings.
                activity.setHighlightColor(null)
            }

            4 -> {
                activity.setHighlightColor("#F8D8A1")
            }

            5 -> {
                activity.setHighlightColor("#AAD2A4")
            }

            6 -> {
                activity.setHighlightColor("#A4CCFB")
            }

            7 -> {
                activity.setHighlightColor("#C99BF9")
            }

            8 -> {
                activity.setHighlightColor("#EC9EAC")
            }

            9 -> {
                val book = activity.currentBook
                if (book != null && !activity.isRetryingLoad) {
                    // Set before the launch so that further clicks are ignored while a retry is
                    // pending; this listener never resets it.
                    activity.isRetryingLoad = true

                    val currentJob = activity.openBookJob
                    // Only a still running load is cancelled and awaited.
                    val job = if (currentJob != null && currentJob.isActive) {
                        currentJob
                    } else {
                        null
                    }

                    job?.cancel()

                    activity.showLoadingState("Повторяю загрузку…")
                    activity.lifecycleScope.launch {
                        // Waiting for the cancelled load keeps it from running alongside the new
                        // openBook call, and the wait is skipped when no load was active.
                        job?.join()
                        activity.openBook(book)
                    }
                }
            }

            10 -> {
                val book = activity.currentBook
                if (book != null) {
                    val selection = activity.activeSelection
                    if (selection != null) {
                        // Saves the selection as a quote annotation with empty note text, and only
                        // when both a book and a selection exist.
                        activity.lifecycleScope.launch {
                            activity.saveAnnotation(book, "", "quote", selection)
                        }
                    }
                }
            }

            11 -> {
                activity.binding.noteEditorOverlay.visibility = View.GONE
                activity.binding.readerSelectionOverlay.visibility =
                    if (activity.activeSelection == null) View.GONE else View.VISIBLE
                activity.updateSystemBars()
            }

            12 -> {
                val editable = activity.binding.noteEditorInput.text
                // Null text counts as empty, and trimmed blank input shows an error on the field
                // instead of saving.
                val noteText = (editable?.toString() ?: "").trim()
                if (noteText.isBlank()) {
                    activity.binding.noteEditorInput
                        .setError("Введите текст заметки")
                } else {
                    val book = activity.currentBook
                    if (book != null) {
                        val selection = activity.activeSelection
                        if (selection != null) {
                            activity.lifecycleScope.launch {
                                activity.saveAnnotation(book, noteText, "note", selection)
                            }
                        }
                    }
                }
            }

            13 -> {
                activity.binding.readerInfoPanel.visibility = View.GONE
                activity.onInfoPanelClosed()
            }

            14 -> {
                activity.binding.readerInfoPanel.visibility = View.GONE
                activity.onInfoPanelClosed()
            }

            else -> {
                // Any id not listed above, negative ids included, reapplies the layout mode with
                // true.
                activity.applyLayoutMode(true)
            }
        }
    }
}
