package app.audiobook.background

import android.content.Context
import app.catalog.DatabaseHelper
import app.library.model.AudioBook
import java.io.File

/**
 * The audiobooks table and the audio files beside it. [remote] is the queue of remote jobs to delete.
 */
class AudioBookRepository(context: Context, val database: DatabaseHelper, val remote: AudioJobCleanup) {
    /** Final M4A files and their download temp files share this folder, so a rename moves a download in place. */
    val directory: File = File(context.filesDir, "audiobooks").apply { mkdirs() }

    fun find(id: Long): AudioBook? = database.getAudioBook(id)

    fun findById(id: Long): AudioBook? = find(id)

    fun allAudioBooks(): List<AudioBook> =
        database.readableDatabase.query("audiobooks", null, null, null, null, null, "updated_at DESC").use { cursor ->
            buildList { while (cursor.moveToNext()) add(DatabaseHelper.readAudioBook(cursor)) }
        }

    /** Stores the row with a fresh updatedAt and returns it as read back. */
    fun save(audioBook: AudioBook): AudioBook {
        val stamped = AudioBook.copy(audioBook, null, null, null, 0L, 0L, 0L, null, null, null, System.currentTimeMillis(), 16383)
        val id = database.saveAudioBook(stamped)
        return find(id) ?: throw IllegalStateException("Audiobook $id was not stored")
    }

    fun nextTempFile(id: Long): File = File(directory, "audiobook-$id.m4a.part")

    fun getAudioFile(id: Long): File = File(directory, "audiobook-$id.m4a")

    /** Removes the row and its files; a remote job still on the server is queued for deletion. */
    fun delete(audioBook: AudioBook) {
        audioBook.remoteJobId?.let { remote.cancelRemoteJob(it) }
        remote.run()
        database.writableDatabase.delete("audiobooks", "id = ?", arrayOf(audioBook.id.toString()))
        audioBook.filePath.takeIf { it.isNotBlank() }?.let { File(it).delete() }
        getAudioFile(audioBook.id).delete()
        nextTempFile(audioBook.id).delete()
    }
}
