/*
 * Opens a stored book in the reader activity, reloads its notes and bookmarks after edits, and
 * exports an audiobook from the bookshelf. Opening reads the book state on IO, fills the
 * activity's shared fields (current book, bookmarks, quotes, progress), persists and shows the
 * chosen position, then hands the file, locator and cached layout locations to the web controller.
 * The reload functions re-query the library on IO and redraw the lists. ReaderBookCoroutine chains
 * a background job with the matching reload, selected by mode.
 */
package app.reader

import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.library.model.Note
import app.library.model.ReadingBookmark
import app.reader2.LocatorUtils
import app.reader2.PageContent
import app.reader2.ReaderSessionPosition
import app.reader2.loadReaderState
import app.reader2.ReaderWebController
import com.caldeno.app.ui.reader.ReaderActivity
import java.io.File
import java.util.concurrent.CancellationException
import app.audiobook.background.PlaybackSyncJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A missing book record or a missing file shows the error state and returns before any activity
 * field is changed.
 */
internal suspend fun ReaderActivity.openReaderBook(bookId: Long) {
    val (book, bookmarks, notes) = withContext(Dispatchers.IO) { loadReaderState(this@openReaderBook, bookId) }
    if (book == null) {
        showErrorState("Файл книги не найден", false)
        return
    }
    val file = File(book.filePath)
    if (!file.isFile) {
        showErrorState("Файл книги не найден", false)
        return
    }

    currentBook = book
    this.bookmarks = bookmarks
    this.quotes = notes
    // Out-of-range stored values are clamped, so a readingProgress of 1.3 becomes 1.0 and a
    // currentPage of 0 becomes 1.
    val fallbackProgress = PageContent(
        progress = book.readingProgress.coerceIn(0.0, 1.0),
        locator = book.lastCfi,
        chapter = book.lastChapter,
        currentPage = book.currentPage.coerceAtLeast(1),
        totalPages = book.totalPages.coerceAtLeast(1),
    )
    // A progress restored from saved state wins, then the cached session, then the book's stored progress.
    progress = restoredProgress ?: (caldenoApp.cache.sessionPositions[book.id] as ReaderSessionPosition?)?.let { session ->
        PageContent(
            progress = session.progress,
            locator = session.locator,
            chapter = session.chapter,
            currentPage = session.currentPage,
            totalPages = session.totalPages,
            chapterCurrentPage = session.chapterCurrentPage,
            chapterTotalPages = session.chapterTotalPages,
        )
    } ?: fallbackProgress
    // Clearing restoredProgress makes it apply to a single open only, so a later open falls back
    // to the cached session or the stored progress.
    restoredProgress = null
    persistProgress()
    binding.toolbarTitle.text = book.title
    binding.panelTitle.text = book.title
    // Null or blank parts are dropped: a null author and the title "X" give just "X".
    binding.bookInfo.text = listOf(book.author, book.title).filter { !it.isNullOrBlank() }.joinToString(". ")
    updateProgressUi()
    refreshLists()

    // The key depends on the file, the preferences and the screen size, and it is kept in
    // layoutCacheKey before the locations for that key are loaded on IO.
    val layoutKey = layoutCache.value.ensureLayout(
        file,
        preferences,
        resources.displayMetrics.widthPixels,
        resources.displayMetrics.heightPixels,
    ).also { layoutCacheKey = it }

    val locations = withContext(Dispatchers.IO) { layoutCache.value.loadLocations(layoutKey) }

    // An exception from openBook is shown as the error state, using its message or a default text,
    // instead of propagating. The fields set above stay as they are.
    runCatching {
        webController.openBook(
            File(book.filePath),
            book.format,
            progress.locator,
            progress.progress,
            locations,
            preferences,
            book.title,
        )
    }.onFailure { error ->
        showErrorState(error.message ?: "Не удалось подготовить книгу", false)
    }
}


internal suspend fun ReaderActivity.reloadNotes(note: Note, bookId: Long) {
    // Only notes whose kind is "quote" are kept as highlights.
    quotes = withContext(Dispatchers.IO) { library.getNotes(bookId).filter { it.kind == "quote" } }
    // The note's old highlight is removed first when its cfi is not blank, so a stale mark does
    // not remain after the current quotes are pushed.
    note.cfi?.takeIf { it.isNotBlank() }?.let { oldCfi ->
        LocatorUtils.extractLocator(webController.currentBook?.format.orEmpty(), oldCfi)?.let { locator ->
            webController.callJs("removeHighlight", ReaderWebController.parseJsonOrString(locator))
        }
    }
    webController.pushHighlights(quotes)
    refreshLists()
}

internal suspend fun ReaderActivity.reloadBookmarks(bookmark: ReadingBookmark, bookId: Long) {
    bookmarks = withContext(Dispatchers.IO) { library.getBookmarks(bookId) }
    refreshLists()
}

internal suspend fun BookshelfFragment.exportAudioBook(bookId: Long, context: Context, targetUri: Uri) {
    try {
        withContext(Dispatchers.IO) {
            AudioBookExportContinuation(bookId, context, targetUri, this@exportAudioBook, null).invoke(this, null)
        }
        Toast.makeText(context, "Аудиокнига сохранена", Toast.LENGTH_SHORT).show()
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error dialog.
        if (error is CancellationException) throw error
        showErrorDialog("Не удалось сохранить аудиокнигу: ${error.message}")
    }
}

/** Deletes a bookmark (mode 1) or a note (mode 2) of the open book on IO (PlaybackSyncJob), then redraws the reader's lists. */
class ReaderBookCoroutine(
    private val activity: ReaderActivity,
    private val item: Any,
    private val bookId: Long,
    continuation: Any?,
    private val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The job finishes on IO before the reload. Mode 1 needs a ReadingBookmark and any other mode
     * needs a Note. Otherwise the cast throws.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.IO, PlaybackSyncJob(activity, item, bookId, null, mode) as suspend CoroutineScope.() -> Any?)
        if (mode == 1) activity.reloadBookmarks(item as ReadingBookmark, bookId) else activity.reloadNotes(item as Note, bookId)
    }
}
