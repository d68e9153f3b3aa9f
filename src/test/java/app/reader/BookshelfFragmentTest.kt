/*
 * Robolectric tests for BookshelfFragment hosted in a bare AppCompatActivity and seeded through
 * the application's own book and audiobook repositories. Helpers build EPUB and FB2 files in
 * memory, answer the document picker intents that the fragment starts, and pump the main looper
 * until loadJob or another condition settles. Shelf cards are reached by binding adapter positions
 * directly, with audiobooks placed before books. The tests cover import, search and filter chips,
 * the continue card, delete confirmation, both menus, and audiobook creation through TtsStub.
 */
package app.reader

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.background.TtsStub
import app.library.model.AudioBook
import app.library.model.AudioBookStatus
import app.library.model.Book
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import com.caldeno.app.audiobook.AudioBookGenerationService
import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity
import com.caldeno.app.ui.reader.ReaderActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class BookshelfFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication() as CaldenoApplication
    private lateinit var activity: AppCompatActivity
    /**
     * Cover bytes embedded by both book builders; an import is expected to store exactly this
     * array as the cover.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)

    /**
     * Alternates idling the main looper, so posted UI work runs, with 10 ms sleeps that give
     * background work time. The condition is checked after every idle. After ten seconds, check
     * throws IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun open(): BookshelfFragment {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BookshelfFragment()
        // commitNow attaches the fragment and creates its view synchronously, before the wait
        // starts.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Until loadJob is set, the safe call yields null, which is not true, so the wait keeps
        // going instead of passing early.
        waitFor { fragment.loadJob?.isCompleted == true }
        return fragment
    }

    private fun reload(fragment: BookshelfFragment) {
        fragment.loadBooks()
        waitFor { fragment.loadJob?.isCompleted == true }
    }

    /** The shelf card at [position], bound the way the RecyclerView binds it. */
    private fun card(fragment: BookshelfFragment, position: Int): View {
        val recycler = fragment.binding!!.booksRecycler
        val adapter = fragment.booksAdapter
        // Each call creates and binds a fresh holder that is never attached to the recycler.
        // Clicks therefore reach the listeners bound for the adapter's current data at that
        // position.
        val holder = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * Writes a minimal EPUB. container.xml points at OEBPS/content.opf, whose metadata carries the
     * title, the creator and a cover meta naming manifest item cover (cover.png); one XHTML
     * chapter forms the spine. Title and author are inserted unescaped. use closes the zip,
     * writing its central directory, before toByteArray reads the buffer.
     */
    private fun epub(title: String, author: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            fun put(name: String, data: ByteArray) {
                zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry()
            }
            put("mimetype", "application/epub+zip".toByteArray())
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray())
            put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:creator>$author</dc:creator><meta name="cover" content="cover"/></metadata><manifest><item id="cover" href="cover.png" media-type="image/png"/><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/></spine></package>""".toByteArray())
            put("OEBPS/cover.png", png)
            put("OEBPS/c1.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml"><body><p>Текст.</p></body></html>""".toByteArray())
        }
    }.toByteArray()

    /**
     * One FB2 document. The author is split into first and last name. The coverpage points at
     * binary id cover.png through the #cover.png href. The image is Base64 with NO_WRAP, so the
     * binary text has no line breaks.
     */
    private fun fb2(title: String, first: String, last: String): ByteArray =
        ("""<?xml version="1.0" encoding="utf-8"?><FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">""" +
            """<description><title-info><author><first-name>$first</first-name><last-name>$last</last-name></author><book-title>$title</book-title>""" +
            """<coverpage><image l:href="#cover.png"/></coverpage></title-info></description><body><section><p>Текст.</p></section></body>""" +
            """<binary id="cover.png" content-type="image/png">${Base64.encodeToString(png, Base64.NO_WRAP)}</binary></FictionBook>""").toByteArray()

    /**
     * Progress is saved only when positive, so a book added with 0.0 stays unread. The Book is
     * read again from the repository so it carries the saved progress.
     */
    private fun addBook(title: String, author: String, progress: Double = 0.0): Book {
        val book = app.bookRepository.addBook(ByteArrayInputStream(epub(title, author)), "$title.epub")
        if (progress > 0) app.bookRepository.saveReadingProgress(book.id, progress, null, null, 1, 10)
        Thread.sleep(2) // distinct last_read stamps
        return app.bookRepository.findById(book.id)!!
    }

    /**
     * In audiobookCardsShowProgressCancelPlayAndRecreate, processed = 400 shows as 40%, that is
     * 400 of the 1000 passed after it.
     */
    private fun addAudioBook(book: Book, status: AudioBookStatus, processed: Long = 0, file: String = ""): AudioBook =
        app.audioBookRepository.save(AudioBook(0, book.id, book.title, book.author, file, null, status, processed, 1000, 60_000, 0, "[]", null, null, 1, 1))

    private fun pickDocument(action: String, file: File) {
        // Takes the next activity the fragment started for a result, checks its picker action, and
        // replies RESULT_OK with a file Uri as the chosen document.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Taps a button of the latest dialog; its listener runs on the main looper. */
    private fun tap(which: Int) {
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each element is cast to Book, so this suits book lists only; the set ignores shelf order.
     */
    private fun titles(list: Any) = (list as List<*>).map { (it as Book).title }.toSet()

    /**
     * Starting from an empty library, imports an EPUB through the empty-library card, then an FB2
     * through the add card. It checks title, author, cover, and that the file lands in
     * filesDir/Books.
     */
    @Test
    fun importsAnEpubFromThePickerAndAnFb2FromTheAddCard() {
        val fragment = open()
        assertEquals(View.VISIBLE, fragment.binding!!.emptyLibraryCard.visibility)
        fragment.binding!!.emptyLibraryCard.performClick()
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, File(app.cacheDir, "tale.epub").apply { writeBytes(epub("Сказка", "Иван Петров")) })
        waitFor { fragment.books.size == 1 }
        val book = fragment.books[0] as Book
        assertEquals("Сказка", book.title)
        assertEquals("Иван Петров", book.author)
        assertArrayEquals(png, book.coverImage)
        assertEquals(File(app.filesDir, "Books"), File(book.filePath).parentFile)
        assertEquals(View.GONE, fragment.binding!!.emptyLibraryCard.visibility)

        card(fragment, 1).performClick() // the add card after the one book
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, File(app.cacheDir, "poem.fb2").apply { writeBytes(fb2("Поэма", "Анна", "Лесная")) })
        waitFor { fragment.books.size == 2 }
        // The order of the two books isn't asserted, so the FB2 one is found by format. Its author
        // joins first and last name with a space.
        val fb2 = fragment.books.map { it as Book }.first { it.format == "fb2" }
        assertEquals("Поэма" to "Анна Лесная", fb2.title to fb2.author)
        assertArrayEquals(png, fb2.coverImage)
    }

    /**
     * A plain text file is no book. The import shows a dialog whose message starts with the
     * add-error prefix, and the shelf stays empty.
     */
    @Test
    fun aFileThatIsNoBookShowsTheAddError() {
        val fragment = open()
        fragment.launchImport()
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, File(app.cacheDir, "notes.txt").apply { writeText("hello") })
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertTrue(latestDialog().text(android.R.id.message).startsWith("Не удалось добавить книгу: "))
        assertTrue(fragment.books.isEmpty())
    }

    /**
     * Three books: Alpha at 0.5 progress, Beta at 1.0, and Gamma unread; Ann wrote Alpha and
     * Gamma.
     */
    @Test
    fun searchFilterChipsAndClearNarrowTheShelf() {
        addBook("Alpha", "Ann", 0.5)
        addBook("Beta", "Bob", 1.0)
        addBook("Gamma", "Ann")
        val fragment = open()
        val binding = fragment.binding!!
        // "ANN " still finds Ann's two books, so the query is trimmed and matched against the
        // author regardless of case. Alpha is in progress, yet the continue card stays hidden
        // while a query is entered.
        binding.booksSearchInput.setText("ANN ")
        assertEquals(setOf("Alpha", "Gamma"), titles(fragment.filteredBooks))
        assertEquals(View.GONE, binding.continueReadingCard.visibility)
        binding.booksSearchInput.setText("zzz")
        assertEquals(View.VISIBLE, binding.emptySearchCard.visibility)
        assertEquals(activity.getString(R.string.status_empty_library_search_subtitle, "zzz"), binding.emptySearchDetailText.text.toString())
        binding.clearLibrarySearchButton.performClick()
        assertEquals(3, (fragment.filteredBooks as List<*>).size)
        // With these books, reading keeps only Alpha, finished keeps only Beta at 1.0, and
        // downloaded keeps all three.
        binding.libraryFilterGroup.check(R.id.library_filter_reading)
        assertEquals(setOf("Alpha"), titles(fragment.filteredBooks))
        binding.libraryFilterGroup.check(R.id.library_filter_finished)
        assertEquals(setOf("Beta"), titles(fragment.filteredBooks))
        binding.libraryFilterGroup.check(R.id.library_filter_downloaded)
        assertEquals(3, (fragment.filteredBooks as List<*>).size)
    }

    /**
     * Audiobook filters, traced per entry. Entry 1 (READY, at 0 of 600 s) is downloaded but
     * neither reading nor finished. Entry 2, half way, is reading. Entry 3, 2 s from the end,
     * counts as both reading and finished. Entry 4 (GENERATING, at 10 ms) shows only under ALL.
     * Entry 5 (READY, zero duration) is downloaded but not finished.
     */
    @Test
    fun filterRulesForAudiobooks() {
        val fragment = open()
        fun audio(id: Long, status: AudioBookStatus, position: Long, duration: Long) =
            AudioBook(id, 0, "A$id", "X", "", null, status, 0, 0, duration, position, "[]", null, null, 0, 0)
        fragment.audioBooks = listOf(
            audio(1, AudioBookStatus.READY, 0, 600_000), audio(2, AudioBookStatus.READY, 300_000, 600_000),
            audio(3, AudioBookStatus.READY, 598_000, 600_000), audio(4, AudioBookStatus.GENERATING, 10, 600_000),
            audio(5, AudioBookStatus.READY, 0, 0),
        )
        fun shown(filter: LibraryFilter): List<Long> {
            fragment.filter = filter
            // filter is assigned and applyFilters then called; the ids come out in the order of
            // audioBooks.
            fragment.applyFilters()
            return (fragment.filteredAudioBooks as List<*>).map { (it as AudioBook).id }
        }
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), shown(LibraryFilter.ALL))
        assertEquals(listOf(2L, 3L), shown(LibraryFilter.READING))
        assertEquals(listOf(1L, 2L, 3L, 5L), shown(LibraryFilter.DOWNLOADED))
        assertEquals(listOf(3L), shown(LibraryFilter.FINISHED))
    }

    /**
     * Old and Recent are in progress and Recent was read last; Done is finished. The card shows
     * Recent at 60% and opens ReaderActivity with its id. Then a fourth book is added, and the
     * refresh_my_books_library fragment result must reload the shelf.
     */
    @Test
    fun continueCardOpensTheLastBookInProgressAndTheResultReloads() {
        addBook("Old", "A", 0.3)
        val recent = addBook("Recent", "B", 0.6)
        addBook("Done", "C", 1.0)
        val fragment = open()
        assertEquals(View.VISIBLE, fragment.binding!!.continueReadingCard.visibility)
        assertEquals("Recent", fragment.binding!!.continueTitle.text.toString())
        assertEquals("60%", fragment.binding!!.continueProgress.text.toString())
        fragment.binding!!.continueOpenButton.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
        assertEquals(recent.id, started.getLongExtra("book_id", -1))

        addBook("New", "D")
        activity.supportFragmentManager.setFragmentResult("refresh_my_books_library", Bundle())
        waitFor { fragment.books.size == 4 }
    }

    /**
     * A long press only asks. The negative button leaves the book stored, as the reload shows. The
     * positive one removes the book and its file and brings back the empty-library card.
     */
    @Test
    fun deleteAsksFirstAndOnlyConfirmingRemovesTheBook() {
        val book = addBook("Alpha", "Ann")
        val fragment = open()
        card(fragment, 0).performLongClick()
        tap(DialogInterface.BUTTON_NEGATIVE)
        reload(fragment)
        assertEquals(1, fragment.books.size)
        card(fragment, 0).performLongClick()
        assertEquals(activity.getString(R.string.dialog_delete_book_message, "Alpha"), latestDialog().text(android.R.id.message))
        tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { fragment.books.isEmpty() }
        assertFalse(File(book.filePath).exists())
        assertEquals(View.VISIBLE, fragment.binding!!.emptyLibraryCard.visibility)
    }

    @Test
    fun bookMenuReadsSharesAndAsksToCreateAnAudiobook() {
        val book = addBook("Alpha", "Ann")
        val fragment = open()
        fun choose(id: Int) {
            card(fragment, 0).findViewById<View>(R.id.book_actions)!!.performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        }
        choose(R.id.action_open_book)
        assertEquals(book.id, shadowOf(activity).nextStartedActivity.getLongExtra("book_id", -1))
        choose(R.id.action_share_book)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        choose(R.id.action_create_audiobook)
        assertEquals("Начать", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        choose(R.id.action_delete_book)
        assertEquals(activity.getString(R.string.action_delete), latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
    }

    private fun chooseCreateAndStart(fragment: BookshelfFragment) {
        card(fragment, 0).findViewById<View>(R.id.book_actions)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_create_audiobook))
        tap(DialogInterface.BUTTON_POSITIVE) // "Начать"
    }

    /**
     * With the app paired through TtsStub, starting creation queues an audiobook copied from the
     * book's title and author. It then starts the generation service with that id and shows the
     * progress dialog at 0%.
     */
    @Test
    fun startingCreationQueuesTheAudiobookStartsTheServiceAndShowsItsProgress() {
        TtsStub().use { stub ->
            stub.pair(app)
            addBook("Alpha", "Ann")
            val fragment = open()
            chooseCreateAndStart(fragment)
            // The wait needs both the request to have ended and the creation id to be set.
            waitFor { fragment.generatingBookIds.isEmpty() && fragment.creationAudioBookId != null }
            val start = shadowOf(app).nextStartedService
            assertEquals("com.caldeno.app.audiobook.START", start.action)
            val queued = app.audioBookRepository.find(start.getLongExtra("audio_book_id", -1))!!
            assertEquals(listOf(AudioBookStatus.QUEUED, "Alpha", "Ann"), listOf(queued.status, queued.title, queued.author))
            assertEquals("Создание аудиокниги · 0%", latestDialog().text(androidx.appcompat.R.id.alertTitle))
        }
    }

    /**
     * Without pairing, the request ends in a dialog whose message starts with the pairing prompt.
     * No service is started, and the book leaves generatingBookIds.
     */
    @Test
    fun startingCreationWithoutAPairedServiceReportsItAndAllowsAnotherTap() {
        addBook("Alpha", "Ann")
        val fragment = open()
        chooseCreateAndStart(fragment)
        waitFor { fragment.generatingBookIds.isEmpty() && latestDialog().text(android.R.id.message).startsWith("Подключите аудиосервис") }
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun audiobookCardsShowProgressCancelPlayAndRecreate() {
        val book = addBook("Alpha", "Ann")
        val generating = addAudioBook(book, AudioBookStatus.GENERATING, processed = 400)
        val fragment = open()
        // Audiobooks come first on the shelf, then the books.
        card(fragment, 0).performClick()
        assertEquals("Создание аудиокниги · 40%", latestDialog().text(androidx.appcompat.R.id.alertTitle))
        tap(DialogInterface.BUTTON_NEGATIVE)
        val cancel = shadowOf(app).nextStartedService
        assertEquals(AudioBookGenerationService.ACTION_CANCEL, cancel.action)
        assertEquals(generating.id, cancel.getLongExtra("audio_book_id", -1))

        app.audioBookRepository.save(AudioBook.copy(generating, null, null, AudioBookStatus.FAILED, 0, 0, 0, null, null, "Сбой", 0, 39856))
        reload(fragment)
        card(fragment, 0).performClick()
        tap(DialogInterface.BUTTON_POSITIVE) // "Создать снова"
        assertEquals("Создать аудиокнигу?", latestDialog().text(androidx.appcompat.R.id.alertTitle))

        app.audioBookRepository.save(AudioBook.copy(generating, null, null, AudioBookStatus.READY, 0, 0, 0, null, null, null, 0, 39856))
        reload(fragment)
        card(fragment, 0).performClick()
        assertEquals(AudioBookPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun audiobookMenuSavesTheM4aAndDeletesAfterConfirming() {
        val book = addBook("Alpha", "Ann")
        val audio = File(app.filesDir, "a.m4a").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        val ready = addAudioBook(book, AudioBookStatus.READY, file = audio.path)
        val fragment = open()
        fun choose(title: String) {
            card(fragment, 0).findViewById<View>(R.id.book_actions)!!.performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
            item.javaClass.getMethod("invoke").invoke(item) // what a tap on the item does
        }
        choose("Сохранить M4A…")
        val target = File(app.cacheDir, "out.m4a")
        pickDocument(Intent.ACTION_CREATE_DOCUMENT, target)
        waitFor { target.exists() && target.length() == 3L }
        choose("Удалить аудиокнигу")
        tap(DialogInterface.BUTTON_POSITIVE)
        waitFor { fragment.audioBooks.isEmpty() }
        assertEquals(null, app.audioBookRepository.find(ready.id))
        assertNotNull(app.bookRepository.findById(book.id))
    }
}
