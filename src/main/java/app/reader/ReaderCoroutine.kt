/*
 * Chooses its job from the runtime type of the stored owner: a shelf fragment fills in one book's
 * cover, and any other owner is treated as the settings screen pairing with the audio service.
 * Both jobs do their slow work under Dispatchers.IO and then return to the caller's context.
 * There, a null binding means the view is gone, and the job stops before touching the UI.
 */
package app.reader

import android.content.Context
import androidx.lifecycle.AppTask
import app.library.model.Book
import app.library.model.copy
import com.caldeno.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.library.BookMetadata
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.SettingsFragment

/**
 * Per-item jobs of two screens, run on their view's scope:
 * (BookshelfFragment, Book, null) reads a missing cover from the book file, stores it (AppTask kind 3) and redraws the shelf;
 * (SettingsFragment, Context, code, null, 8) pairs this device with the audio service (ReaderTaskCoroutine) and reports it.
 */
class ReaderCoroutine : suspend (CoroutineScope) -> Unit {
    /**
     * first holds the Book for the shelf job or the Context for pairing; second holds the pairing
     * code, and is null for the shelf job.
     */
    private val owner: Any
    private val first: Any?
    private val second: Any?

    constructor(fragment: BookshelfFragment, book: Book, continuation: Any?) {
        owner = fragment
        first = book
        second = null
    }

    constructor(fragment: SettingsFragment, context: Context, code: String, continuation: Any?, mode: Int) {
        owner = fragment
        first = context
        second = code
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (val owner = owner) {
            is BookshelfFragment -> {
                val book = first as Book
                // A book that already has a cover is left alone, so no file is read and nothing is
                // stored.
                if (book.coverImage != null) return
                val cover = withContext(Dispatchers.IO) { BookMetadata.read(File(book.filePath), book.format).cover } ?: return
                val updated = book.copy(cover = cover)
                // AppTask kind 3 stores the book with its cover.
                @Suppress("UNCHECKED_CAST")
                withContext(Dispatchers.IO, AppTask(owner, updated, 3) as suspend CoroutineScope.() -> Any?)
                if (owner.binding == null) return
                // Swaps in the updated book by id and keeps the list order; applyFilters then
                // redraws the shelf from the changed list.
                owner.books = owner.books.map { if ((it as Book).id == updated.id) updated else it }
                owner.applyFilters()
            }
            else -> {
                val fragment = owner as SettingsFragment
                // Cancellation is rethrown so a cancelled scope shows no dialog. Any other failure
                // becomes the dialog text: its message, or the exception's simple class name when
                // the message is null.
                val message = try {
                    withContext(Dispatchers.IO) { ReaderTaskCoroutine(first, second, fragment, 2).invoke(this) }
                    "Аудиосервис подключён."
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    e.message ?: e.javaClass.simpleName
                }
                if (fragment.binding == null) return
                MaterialAlertDialogBuilder(fragment.requireContext())
                    .setTitle("Аудиосервис")
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok, null)
                    .show()
            }
        }
    }
}
