package app.ui.main

import android.view.View
import com.caldeno.app.R
import com.caldeno.app.ui.main.MainActivity
import app.share.ViewCompatUtils
import app.reader.loadLastBook
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles opening the last read book or updating the reader UI.
 */
class ReaderOpenTask(private val activity: MainActivity, private val kind: Int) : suspend (CoroutineScope) -> Unit {

    /** Kind 0 opens the last book in the reader, any other kind refreshes the continue-reading panel. */
    override suspend fun invoke(scope: CoroutineScope) = if (kind == 0) openReader() else updateUi()

    /**
     * Opens the reader for the last read book.
     */
    suspend fun openReader() {
        val book = withContext(Dispatchers.IO) { activity.loadLastBook() }
        // With no last book, a toast is shown and the reader is not started.
        if (book == null) {
            android.widget.Toast.makeText(activity, R.string.reader_no_book_selected, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        activity.lastBook = book
        // The reader gets only the book id through the "book_id" extra.
        activity.startActivity(android.content.Intent(activity, com.caldeno.app.ui.reader.ReaderActivity::class.java).putExtra("book_id", book.id))
    }

    /**
     * Updates the UI with the last read book details.
     */
    suspend fun updateUi() {
        val book = withContext(Dispatchers.IO) { activity.loadLastBook() }
        activity.lastBook = book
        // Content and progress bar share one visibility and are hidden when there is no last book.
        val visibility = if (book == null) View.GONE else View.VISIBLE
        
        activity.binding.miniReaderPanel.visibility = visibility
        activity.binding.miniReaderProgress.visibility = visibility
        
        if (book != null) {
            val title = book.title
            ViewCompatUtils.setCoverImage(activity.binding.miniReaderCover, book.coverImage)
            activity.binding.miniReaderTitle.text = title
            activity.binding.miniReaderAuthor.text = book.author
            // readingProgress is scaled as a fraction; e.g. 0.456 gives 46, and results outside 0
            // to 100 are clamped.
            activity.binding.miniReaderProgress.progress = (book.readingProgress * 100).roundToInt().coerceIn(0, 100)
            activity.binding.miniReaderPanel.contentDescription = activity.getString(R.string.home_open_book, title)
        }
    }
}
