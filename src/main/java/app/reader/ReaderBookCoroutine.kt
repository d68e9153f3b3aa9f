package app.reader

import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.library.model.Note
import app.library.model.ReadingBookmark
import app.reader2.LocatorUtils
import app.reader2.PageContent
import app.reader2.ReaderStateLoader
import app.reader2.ReaderWebController
import com.caldeno.app.ui.reader.ReaderActivity
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderActivity.openReaderBook(bookId: Long) {
    val (book, bookmarks, notes) = withContext(Dispatchers.IO) { ReaderStateLoader.load(caldenoApp, bookId, app.audiobook.model.ReadingRenderProfile.default()) }
    if (book == null) {
        showErrorState("Файл книги не найден", false)
        return
    }
    val file = File(book.filePath)
    // A book record can exist while its file is gone, so both cases show the same error.
    if (!file.isFile) {
        showErrorState("Файл книги не найден", false)
        return
    }

    currentBook = book
    this.bookmarks = bookmarks
    this.quotes = notes
    // Clamped so stored values are usable. For example, a progress of 1.3 becomes 1.0 and a page
    // of 0 becomes 1.
    val fallbackProgress = PageContent(
        progress = book.readingProgress.coerceIn(0.0, 1.0),
        locator = book.lastCfi,
        chapter = book.lastChapter,
        currentPage = book.currentPage.coerceAtLeast(1),
        totalPages = book.totalPages.coerceAtLeast(1),
    )
    // A progress restored from saved state wins, then the cached session, then the book's stored progress.
    progress = restoredProgress ?: caldenoApp.readerSessionRepository.sessions[book.id]?.let { session ->
        PageContent(
            progress = session.progress,
            locator = session.locator,
            chapter = session.chapterTitle,
            currentPage = session.currentPage,
            totalPages = session.totalPages,
            chapterCurrentPage = session.chapterCurrentPage,
            chapterTotalPages = session.chapterTotalPages,
        )
    } ?: fallbackProgress
    // Cleared once used, so a later open of this or another book does not reuse the saved-state
    // progress.
    restoredProgress = null
    persistProgress()
    binding.toolbarTitle.text = book.title
    binding.panelTitle.text = book.title
    // Blank parts are dropped to avoid a stray ". ". With a null author, only the title is shown.
    binding.bookInfo.text = listOf(book.author, book.title).filter { !it.isNullOrBlank() }.joinToString(". ")
    updateProgressUi()
    refreshLists()

    val layoutKey = rendererLazy.value.ensureLayout(
        file = file,
        preferences = preferences,
        screenWidth = resources.displayMetrics.widthPixels,
        screenHeight = resources.displayMetrics.heightPixels,
    ).also { layoutCacheKey = it }

    val locations = withContext(Dispatchers.IO) { rendererLazy.value.loadLocations(layoutKey) }

    runCatching {
        webController.openBook(
            bookFile = File(book.filePath),
            format = book.format,
            initialAnchor = progress.locator,
            initialPercent = progress.progress,
            locations = locations,
            preferences = preferences,
            title = book.title,
        )
    }.onFailure { error ->
        showErrorState(error.message ?: "Не удалось подготовить книгу", false)
    }
}


internal suspend fun ReaderActivity.reloadNotes(note: Note, bookId: Long) {
    quotes = withContext(Dispatchers.IO) { library.notes(bookId).filter { it.type == NoteTypes.QUOTE } }
    // Drop the highlight at the note's old location before pushing the fresh list, so an edited or
    // deleted quote leaves no stale mark. A null or blank cfi has nothing to remove.
    note.cfi?.takeIf { it.isNotBlank() }?.let { oldCfi ->
        LocatorUtils.extractLocator(webController.currentBook?.format.orEmpty(), oldCfi)?.let { locator ->
            webController.callJs("removeHighlight", ReaderWebController.parseJsonOrString(locator))
        }
    }
    webController.pushHighlights(quotes)
    refreshLists()
}

internal suspend fun ReaderActivity.reloadBookmarks(document: ReadingBookmark, bookId: Long) {
    bookmarks = withContext(Dispatchers.IO) { library.bookmarks(bookId) }
    refreshLists()
}

internal suspend fun LibraryFragment.exportAudioBook(bookId: Long, context: Context, targetUri: Uri) {
    try {
        withContext(Dispatchers.IO) {
            library.exportAudioBookToUri(targetUri, bookId, app.audiobook.service.AudiobookExportOptions())
        }
        Toast.makeText(context, "Аудиокнига сохранена", Toast.LENGTH_SHORT).show()
    } catch (error: Exception) {
        // Rethrow cancellation so a cancelled export stops its coroutine instead of showing an
        // error dialog. The kotlinx cancellation type is this same JVM exception, so the broad
        // catch would otherwise swallow it.
        if (error is CancellationException) throw error
        showErrorDialog("Не удалось сохранить аудиокнигу: ${error.message}")
    }
}
