/*
 * Runs one of three background jobs, picked by the case value, and reads its inputs from three
 * untyped slots whose meaning changes with the case. Case 0 resets the audio book row for a book
 * and starts the generation service for it. Case 1 removes or adds a reading bookmark and returns
 * the book's refreshed bookmark list. Any other case posts an enrollment code to the TTS server,
 * stores the returned token encrypted, and then runs the audio job cleanup. Each branch casts the
 * slots to the types it expects, so mismatched arguments fail with ClassCastException.
 */
package app.reader

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import app.audiobook.background.AudiobookApi
import app.audiobook.background.EncryptedDeviceStore
import app.catalog.DatabaseHelper
import app.library.model.AudioBook
import app.library.model.AudioBookStatus
import app.library.model.Book
import app.library.model.ReadingBookmark
import settings.SettingsFragment
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.audiobook.AudioBookGenerationService
import com.caldeno.app.ui.reader.ReaderActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Coroutine body shared by three background tasks, chosen by [case]:
 * 0 re-queues audio book generation for a book, 1 removes or adds a reading
 * bookmark, any other value enrolls this device with the TTS server.
 */
class ReaderTaskCoroutine(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val case: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val first = this.first
        val second = this.second
        val third = this.third
        when (case) {
            0 -> {
                first as Context
                // The health check runs before the lock and before any row or file is touched, so
                // if it throws, the stored audio book is left as it was.
                AudiobookApi(first).checkHealth()
                val repository = ((second as BookshelfFragment).app.value as CaldenoApplication).audioBookRepository
                val bookId = (third as Book).id
                val status = AudioBookStatus.QUEUED
                // Locking on the repository keeps the cancel, delete, save and re-read steps from
                // interleaving with any other caller that also synchronizes on this repository
                // object.
                val saved = synchronized(repository) {
                    val existing = repository.database.getAudioBookBySourceBookId(bookId)
                    // Any earlier remote job and output file of the same book are dropped first,
                    // so the reset row points at no stale work; blank file paths are skipped.
                    existing?.remoteJobId?.let { repository.remote.cancelRemoteJob(it) }
                    repository.remote.run()
                    existing?.filePath?.takeIf { it.isNotBlank() }?.let { File(it).delete() }

                    val now = System.currentTimeMillis()
                    // The row keeps its existing id and createdAt, but every progress, size and
                    // error field is reset to zero or null, and status is QUEUED.
                    // AudioBook(id, sourceBookId, title, author, filePath, remoteJobId, status, processed and total
                    // characters, durationMs, positionMs, chaptersJson, currentChapter, errorMessage, createdAt, updatedAt)
                    val audioBook = AudioBook(
                        existing?.id ?: 0L,
                        bookId,
                        (third as Book).title,
                        (third as Book).author,
                        "",
                        null,
                        status,
                        0L,
                        0L,
                        0L,
                        0L,
                        "[]",
                        null,
                        null,
                        existing?.createdAt ?: now,
                        now
                    )
                    // For a new book the row goes in with id 0, while an existing one keeps its
                    // id; the returned id is then used to reset the position and to re-read the
                    // row, and a missing row throws IllegalArgumentException.
                    val id = repository.database.saveAudioBook(audioBook)
                    repository.database.updateAudiobookPosition(id, 0L)
                    repository.database.getAudioBook(id) ?: throw IllegalArgumentException("Required value was null.")
                }
                val context = first as Context
                val audioBookId = saved.id
                val intent =
                    Intent(context, AudioBookGenerationService::class.java)
                        .setAction("com.caldeno.app.audiobook.START")
                        .putExtra("audio_book_id", audioBookId)
                // From API 26 (Android O) a background start must go through
                // startForegroundService; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                return saved
            }

            1 -> {
                second as ReaderActivity
                val bookmark = first as ReadingBookmark?

                val book = third as Book

                // A non-null bookmark means the user is removing it, so its row is deleted by id;
                // a null one means a new bookmark is added at the current reading position.
                if (bookmark != null) {
                    val helper = second
                        .caldenoApp
                        .getBookRepository()
                        .databaseHelper
                    val bookmarkId = bookmark.id
                    helper.writableDatabase.delete(
                        "reading_bookmarks", "id = ?", arrayOf(bookmarkId.toString())
                    )
                } else {
                    val bookId = book.id
                    val activity = second
                    val cfi = activity.progress.locator
                    val pct = activity.progress.progress
                    val page = activity.progress.currentPage
                    val totalPages = activity.progress.totalPages
                    val chapter = activity.progress.chapter
                    // A null or blank chapter title falls back to a label built from the current
                    // page number, so page 12 gives a label ending in 12.
                    var label = chapter.orEmpty()
                    if (label.isBlank()) {
                        label = "Страница ${second.progress.currentPage}"
                    }
                    val now = System.currentTimeMillis()


                    val repository = second
                        .caldenoApp
                        .getBookRepository()
                    val helper = repository
                        .databaseHelper

                    val values = ContentValues()
                    values.put("book_id", bookId)
                    values.put("cfi", cfi)
                    values.put("progress", pct)
                    values.put("current_page", page)
                    values.put("total_pages", totalPages)
                    values.put("chapter_title", chapter)
                    values.put("label", label)
                    values.put("created_at", now)
                    // insertOrThrow raises SQLException if the row cannot be inserted, so a failed
                    // add never reaches the list reload below.
                    helper.writableDatabase.insertOrThrow("reading_bookmarks", null, values)
                }

                // Both paths end by reloading the book's bookmarks, so the caller always gets the
                // list as it stands after the change.
                return second
                    .caldenoApp
                    .getBookRepository()
                    .getBookmarks((third as Book).id)
            }
        }

        val enrollCode = second as String
        first as Context
        val store = EncryptedDeviceStore(first)
        var deviceLabel = Build.MODEL
        // Trailing slashes are trimmed from the configured base, so a base such as "tts/" becomes
        // "tts/v1/devices/enroll" with no double slash.
        val url: URL = URL(
            (first.applicationContext as CaldenoApplication).getSettingsRepository().getTtsEnrollUrl().trimEnd('/') +
                    "/v1/devices" +
                    "/enroll"
        )

        val connection = url.openConnection() as HttpURLConnection
        try {
            // The timeouts are in milliseconds: 30 seconds to connect and 60 seconds to read the
            // reply.
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            connection.requestMethod = "POST"
            connection.doOutput = true

            connection.setRequestProperty("Content-Type", "application/json");
            val request: JSONObject = JSONObject()
            // The body is a JSON object holding the trimmed code and the device model as label,
            // and toByteArray encodes it as UTF-8.
            val withCode = request.put("code", enrollCode.trim())
            val withLabel = withCode.put("label", deviceLabel)
            val json: String = withLabel.toString()
            val bytes = json.toByteArray()
            connection.outputStream.use { output ->
                output.write(bytes)
            }

            val code: Int = connection.responseCode

            // Only a 2xx status counts as success, and then getString throws JSONException if the
            // reply has no token field. Any other status raises IOException with a user-facing
            // message.
            if (200 <= code && code < 300) {
                val reply: String = connection.inputStream.bufferedReader().use { reader ->
                    val text: String = reader.readText()
                    text
                }

                val replyJson: JSONObject = JSONObject(reply)
                val token: String = replyJson.getString("token")
                store.writeEncrypted(token)
            } else {
                throw IOException("Код подключения недействителен, истёк или сервер недоступен")
            }
        } finally {
            // The connection is closed both on success and on every exception thrown above.
            connection.disconnect()
        }

        (third as SettingsFragment).app().getAudioJobCleanup().run()
        // The audio job cleanup above runs only after a successful enrollment, because any failure
        // has already thrown out of this method.
        return Unit
    }
}
