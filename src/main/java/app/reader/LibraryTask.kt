package app.reader

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.library.model.AudioBook
import app.library.model.Book
import com.caldeno.app.CaldenoApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The shelf's library changes, by the form it was built with:
 * (fragment, Book, null, 0) deletes the book; (fragment, Uri, null, 2) imports a picked EPUB/FB2 file;
 * (fragment, Book, appContext, null) starts the creation of its audiobook; (fragment, Uri, audioBookId, appContext) saves
 * that audiobook's M4A to the picked document. Deletes and imports run on IO and report through BookMutationContinuation.
 */
class LibraryTask(
    private val fragment: BookshelfFragment,
    private val target: Any,
    private val extra: Any?,
    private val mode: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val app = fragment.app.value as CaldenoApplication
        when {
            mode == 0 -> {
                val result: Any? = try {
                    app.bookRepository.deleteBook(target as Book)
                } catch (e: Exception) {
                    e
                }
                withContext(Dispatchers.Main) { BookMutationContinuation(fragment, result, null).invoke(this, null) }
            }
            mode == 2 -> {
                val result: Any? = try {
                    importBook(app, fragment.requireContext(), target as Uri)
                } catch (e: Exception) {
                    e
                }
                withContext(Dispatchers.Main) { BookMutationContinuation(result, fragment, null).invoke(this, null) }
            }
            extra is Context -> {
                val book = target as Book
                try {
                    val saved = withContext(Dispatchers.IO) { ReaderTaskCoroutine(extra, fragment, book, 0).invoke(this) } as AudioBook
                    if (fragment.binding != null) {
                        fragment.showCreationProgress(saved)
                        fragment.loadBooks()
                    }
                } catch (e: Exception) {
                    if (e is java.util.concurrent.CancellationException) throw e
                    if (fragment.binding != null) fragment.showErrorDialog(BookshelfFragment.errorMessage(e))
                } finally {
                    fragment.generatingBookIds.remove(book.id)
                }
            }
            else -> fragment.exportAudioBook(extra as Long, mode as Context, target as Uri)
        }
    }

    private fun importBook(app: CaldenoApplication, context: Context, uri: Uri): Book {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "book"
        // A picked document without an extension, or a FictionBook saved as .xml, gets its extension from the MIME type;
        // any other extension is left for the library to refuse.
        val ext = name.substringAfterLast('.', "").lowercase()
        val fileName = if (ext.isNotEmpty() && ext != "xml") name else
            name.substringBeforeLast('.') + if (resolver.getType(uri) == "application/epub+zip") ".epub" else ".fb2"
        val input = resolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return input.use { app.bookRepository.addBook(it, fileName) }
    }
}
