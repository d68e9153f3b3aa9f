/*
 * Runs the app's catalog client, download tracker and favorites against opds_server.py. It is
 * started once for the class over two generated EPUBs and one FB2, with pages of two books. Each
 * test points QBooksUrl at the server's URL with a trailing slash and uses app.qBooksService as
 * the client. page() unwraps a Success into a CatalogPage, so a Failure result fails the test. One
 * test runs its own JDK HttpServer to serve a JSON catalog under a sub-path. The server process
 * and the books folder are removed after all tests.
 */
package app.catalog

import app.library.model.CatalogPage
import app.library.model.QBooksBook
import com.caldeno.app.CaldenoApplication
import com.sun.net.httpserver.HttpServer
import downloads.DownloadTracker
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The catalog client and the library against the OPDS stand-in (stubs/opds_server.py, pages of 2 books). */
@RunWith(RobolectricTestRunner::class)
class BookCatalogTest {
    private lateinit var app: CaldenoApplication
    private lateinit var catalog: BookCatalog

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as CaldenoApplication
        // The stored address keeps the trailing slash, but catalogSource and getCatalogUrl return
        // it without one, as the checks below show.
        app.settingsRepository.putString("QBooksUrl", "$url/")
        catalog = app.qBooksService
    }

    @Suppress("UNCHECKED_CAST")
    private fun page(result: CatalogResult): CatalogPage<QBooksBook> = (result as Success<*>).value as CatalogPage<QBooksBook>

    @Test
    fun listsTheFeedAndFollowsItsNextPage() = runBlocking {
        // The server's page size of 2 caps the first page at two of the three books, even though
        // 20 is asked for.
        val first = page(catalog.fetchPage(0, 20, "", null))
        assertEquals(listOf("Alpha Stories", "Beta Tale"), first.books.map { it.title })
        assertEquals(url, first.books[0].catalogSource)
        // The cached page for the same arguments must hold the same books and still count as fresh
        // within 60 000.
        val cached = catalog.loadCachedPage(0, 20, "", null)!!
        assertEquals(first.books, cached.page.books)
        assertTrue(CachedPage.isFresh(cached, 60_000))
        // The first page's nextPageUrl leads to the last book. As that page is the last one, its
        // nextPageUrl is null.
        val second = page(catalog.fetchPage(1, 20, "", first.nextPageUrl))
        assertEquals(listOf("Война и мир"), second.books.map { it.title })
        assertEquals("Лев Толстой", second.books[0].author)
        assertEquals(null, second.nextPageUrl)
    }

    @Test
    fun searchesByTitleAndAuthorWords() = runBlocking {
        // The lower-case "толстой" matches the author Лев Толстой, and "tale smith" combines a
        // title word with an author word.
        assertEquals(listOf("Война и мир"), page(catalog.fetchPage(0, 20, "толстой", null)).books.map { it.title })
        assertEquals(listOf("Beta Tale"), page(catalog.searchBooks("tale smith")).books.map { it.title })
    }

    @Test
    fun opensSectionsAndTheirBooks() = runBlocking {
        // Passing null lists the root sections. The third, Жанры, leads to the entry named after
        // the FB2's genre element.
        val sections = catalog.getCatalogEntries(null)
        assertEquals(listOf("Новые книги", "Авторы", "Жанры"), sections.map { it.title })
        val genres = catalog.getCatalogEntries(sections[2].url)
        val prose = genres.first { it.title == "prose" }
        assertEquals(listOf("Война и мир"), page(catalog.searchBooks(url = prose.url)).books.map { it.title })
    }

    @Test
    fun downloadsABookIntoTheLibrary() = runBlocking {
        val tracker = app.bookDownloads
        val remote = page(catalog.searchBooks("война")).books.single()
        // download returns a deferred result, so await gives the saved library Book.
        val book = tracker.download(remote).await()
        assertEquals("Война и мир", book.title)
        assertEquals("fb2", book.format)
        assertEquals(File(app.filesDir, "Books"), File(book.filePath).parentFile)
        assertEquals(book, app.bookRepository.findBookByRemoteId(remote.id, url))
        assertTrue(app.bookRepository.listBooks().contains(book))
        // The final state is recorded under keyFor(remote) and compared as a whole.
        assertEquals(DownloadState(100, book.id, null, 10), tracker.downloadStates.value[tracker.keyFor(remote)])
        // Once the book is saved, nothing is left in the tracker's download folder.
        assertEquals(0, tracker.downloadDir.listFiles()!!.size)
        // A new tracker over the same repository learns the finished download from the library
        // through syncBooks. first waits for its first non-empty state map.
        val reopened = DownloadTracker(app.coroutineScope, catalog, app.bookRepository, app.cacheDir)
        reopened.syncBooks(listOf(remote))
        assertEquals(DownloadState(100, book.id, null, 10), reopened.downloadStates.first { it.isNotEmpty() }[reopened.keyFor(remote)])
    }

    @Test
    fun aJsonCatalogUnderASubPathDownloadsFromThatPath() = runBlocking {
        val fb2 = File(books, "c.fb2").readBytes()
        // Port 0 picks a free port. Under the /lib/ context, only the health, book list and
        // download paths answer, and everything else gets a 404.
        val json = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        json.createContext("/lib/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/lib/healthz" -> "{}".toByteArray()
                "/lib/api/books" -> """{"books":[{"id":7,"title":"Война и мир","format":"fb2"}]}""".toByteArray()
                "/lib/book/7/download" -> fb2
                else -> null
            }
            // A length of -1 tells HttpServer to send no body, which is used for the 404 case.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        json.start()
        try {
            // The address has no trailing slash and ends in /lib, so the download succeeds only if
            // its URL keeps that sub-path.
            app.settingsRepository.putString("QBooksUrl", "http://127.0.0.1:${json.address.port}/lib")
            val remote = page(catalog.fetchPage(0, 20, "", null)).books.single()
            assertEquals("Война и мир", app.bookDownloads.download(remote).await().title)
        } finally {
            json.stop(0)
        }
    }

    @Test
    fun fillsMissingDetailsFromASearch() = runBlocking {
        // The bare book has only an id, a title, a placeholder author, a format and a download
        // URL.
        val bare = QBooksBook("urn:home:1", "Alpha Stories", "Неизвестный автор", "epub", "$url/download/1")
        val resolved = resolveBook(bare, catalog, false)
        assertEquals("Ann Brown", resolved.author)
        // Cover URLs sit at the server root, outside the /opds feed path, so the expected value
        // drops that suffix.
        assertEquals(url.removeSuffix("/opds") + "/covers/1", resolved.coverUrl)
        // The cover bytes are the literal text "PNG" that epub() writes as c.png.
        assertEquals("PNG", String(catalog.downloadCover(resolved)!!))
        // Resolving the same bare book again must give an equal result.
        assertEquals(resolved, resolveBook(bare, catalog, false))
    }

    @Test
    fun checksTheConnection() = runBlocking {
        assertTrue(catalog.checkConnection(url, null, null) is Success<*>)
        // A path with no catalog behind it fails with this message, even though the credentials
        // reader and secret are given.
        val failure = catalog.checkConnection(url.removeSuffix("/opds") + "/nothing", "reader", "secret") as Failure
        assertEquals("Сервер доступен, но не вернул поддерживаемый книжный каталог.", failure.message)
    }

    @Test
    fun savesSettingsAndReadsThemBack() {
        val settings = app.settingsRepository
        settings.saveSetting("QBooksUsername", "reader")
        // The password is written straight to the secure preferences key that loadCredentials
        // reads.
        settings.securePreferences.edit().putString("qbooks_password_secure", "secret").commit()
        catalog.loadCredentials()
        assertEquals("$url/", settings.getQBooksUrl())
        assertEquals(url, catalog.getCatalogUrl())
        assertEquals("reader", catalog.username)
        assertEquals("secret", catalog.password)
    }

    @Test
    fun favoritesMigrateTheirLegacyIdsAndReadBack() = runBlocking {
        val favorites = app.catalogFavorites
        val book = page(catalog.searchBooks("alpha")).books.single()
        // In the legacy form, the id is the download URL itself, and the catalog source is url.
        val legacyId = QBooksBook(book.downloadUrl, book.title, book.author, book.format, book.downloadUrl, null, null, null, null, null, null, url, 0)
        favorites.prefs.edit().putStringSet("book_ids", setOf(legacyId.id, "urn:other")).commit()
        favorites.syncFavorites(listOf(legacyId, book))
        val records = favorites.loadRecords()
        // After sync, the records hold only the legacy book, under its favoriteKey. Its old id
        // leaves book_ids, while urn:other stays because no synced book matches it.
        assertEquals(listOf(InstallerStateStore.favoriteKey(legacyId)), records.keys().asSequence().toList())
        assertEquals(setOf("urn:other"), favorites.prefs.getStringSet("book_ids", null))
        // Each record is the book stored as JSON that CatalogCache.bookFromJson can read back.
        assertEquals(legacyId.title, CatalogCache.bookFromJson(org.json.JSONObject(records.getString(InstallerStateStore.favoriteKey(legacyId)))).title)
    }

    companion object {
        private lateinit var server: Process
        private lateinit var books: File
        lateinit var url: String

        @JvmStatic
        @BeforeClass
        fun startStandIn() {
            books = Files.createTempDirectory("opds-books").toFile()
            epub(File(books, "a.epub"), "Alpha Stories", "Ann Brown", cover = true)
            epub(File(books, "b.epub"), "Beta Tale", "John Smith")
            File(books, "c.fb2").writeText(
                """<?xml version="1.0" encoding="utf-8"?><FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0">""" +
                    "<description><title-info><genre>prose</genre><author><first-name>Лев</first-name><last-name>Толстой</last-name>" +
                    "</author><book-title>Война и мир</book-title></title-info></description><body><section><p>Текст.</p></section></body></FictionBook>",
            )
            // A page size of 2 is what makes the three books span two pages. The server's stderr
            // is discarded.
            server = ProcessBuilder("python3", "stubs/opds_server.py", books.path, "--port", "0", "--page-size", "2")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The first stdout line carries the address after "listening on ". Trimming it removes
            // any spaces around that address.
            url = server.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
        }

        @JvmStatic
        @AfterClass
        fun stopStandIn() {
            // Runs once after all tests, stopping the server and deleting the generated books.
            server.destroy()
            books.deleteRecursively()
        }

        /** A minimal EPUB: container.xml pointing at an OPF with the title and the author. */
        fun epub(file: File, title: String, author: String, cover: Boolean = false) = ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
            // The mimetype entry comes first, followed by container.xml, which names content.opf
            // as the package file.
            put("mimetype", "application/epub+zip")
            put(
                "META-INF/container.xml",
                """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0"><rootfiles>""" +
                    """<rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
            )
            put(
                "content.opf",
                """<package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">""" +
                    "<dc:title>$title</dc:title><dc:creator>$author</dc:creator></metadata><manifest>" +
                    (if (cover) """<item id="c" href="c.png" media-type="image/png" properties="cover-image"/>""" else "") +
                    "</manifest><spine/></package>",
            )
            // Only books built with cover = true get a c.png entry, listed in the manifest as the
            // cover image.
            if (cover) put("c.png", "PNG")
        }
    }
}
