/*
 * Runs one of two suspend jobs chosen by kind: with kind 0 it generates an audiobook inside the
 * generation service, then stops that service once its job map is empty; with any other kind it
 * opens an audiobook in the player screen. The player path loads the audiobook and book on the IO
 * dispatcher and closes the screen unless the record is READY with an existing file. It then fills
 * in the chapters, title, author and cover, and connects a MediaController to the playback service
 * asynchronously. PlayerConnectionTask finishes that path on the main thread once the controller
 * future completes.
 */
package app.audiobook.background

import android.content.ComponentName
import android.content.ContextWrapper
import android.os.Build
import android.os.Handler
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.app.ServiceCompat
import androidx.core.os.ExecutorCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlinx.coroutines.CoroutineScope
import com.caldeno.app.audiobook.AudioBookGenerationService
import com.caldeno.app.audiobook.AudioPlaybackService
import app.audiobook.listeners.Chapter
import app.library.model.AudioBook
import app.library.model.AudioBookStatus
import app.library.model.Book
import app.share.ViewCompatUtils
import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.util.concurrent.Executor
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.audiobook.listeners.AudioBookPlayerListener
import com.google.common.util.concurrent.ListenableFuture

/**
 * The context must match kind: 0 needs the generation service and any other value needs the player
 * activity, or the cast throws ClassCastException.
 */
internal class AudioBookCoroutine2(
    private val context: ContextWrapper,
    private val bookId: Long,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 0) {
            val service = context as AudioBookGenerationService
            val jobs = service.jobs
            try {
                AudioBookGenerationService.generateAudiobook(service, bookId)
                // Returning here stops the service path from falling through to the player path,
                // and the finally block still runs whether generation succeeds or throws.
                return
            } finally {
                jobs.remove(bookId)
                // Only the last job to finish stops the service, so generations still running for
                // other books keep it alive.
                if (jobs.isEmpty()) {
                    // Detached, the last ready or error notification stays after the service stops.
                    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH)
                    service.stopSelf()
                }
            }
        }
        val activity = context as AudioBookPlayerActivity
        @Suppress("UNCHECKED_CAST")
        val pair = withContext(Dispatchers.IO) {
            AudioBookCoroutine(activity, bookId, null, 1).invokeSuspend(Unit)
        } as Pair<AudioBook?, Book?>
        val audioBook = pair.first
        val book = pair.second
        // A READY record whose file is gone is also refused, so the player is never given a
        // missing path.
        if (audioBook == null || audioBook.status != AudioBookStatus.READY || !File(audioBook.filePath).isFile) {
            Toast.makeText(activity, "Файл аудиокниги недоступен", Toast.LENGTH_LONG).show()
            activity.finish()
            return
        }
        activity.audioBook = audioBook
        // Each entry needs startMs and title; malformed JSON, a missing key or a wrong type
        // replaces all chapters with an empty list instead of failing playback.
        activity.chapters = try {
            val array = JSONArray(audioBook.chaptersJson)
            buildList {
                for (i in 0 until array.length()) {
                    val chapter = array.getJSONObject(i)
                    add(Chapter(chapter.getLong("startMs"), chapter.getString("title")))
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
        activity.binding.playerTitle.text = audioBook.title
        activity.binding.playerAuthor.text = audioBook.author
        ViewCompatUtils.setCoverImage(activity.binding.playerCover, book?.coverImage)
        val sessionToken = SessionToken(activity, ComponentName(activity, AudioPlaybackService::class.java))
        val controller = MediaController.Builder(activity, sessionToken).buildAsync()
        // Kept on the activity so the pending connection can be cancelled, which makes
        // future.get() in PlayerConnectionTask throw.
        activity.connection = controller
        val connectionTask = PlayerConnectionTask(activity, controller, audioBook)
        // Both branches run the task on the main thread, because it touches views and the
        // controller; getMainExecutor needs API 28, so older devices post through a Handler on the
        // main looper.
        val executor: Executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ContextCompat.getMainExecutor(activity)
        } else {
            ExecutorCompat.create(Handler(activity.mainLooper))
        }
        controller.addListener(connectionTask, executor)
    }
}

/**
 * Runs on the main thread once the MediaController to AudioPlaybackService is connected: hands the controller
 * to the player screen and, unless the service already plays this book, loads the book's M4A at its saved
 * position. The media id is the audiobook id, which the service uses to save the position.
 */
internal class PlayerConnectionTask(
    private val activity: AudioBookPlayerActivity,
    private val future: ListenableFuture<MediaController>,
    private val audioBook: AudioBook,
) : Runnable {
    override fun run() {
        val controller = try {
            future.get()
        } catch (_: Exception) {
            // Cancelled by onDestroy, or the service refused the connection.
            if (!activity.isFinishing) {
                Toast.makeText(activity, "Не удалось воспроизвести аудиокнигу", Toast.LENGTH_LONG).show()
            }
            return
        }
        activity.player = controller
        controller.addListener(AudioBookPlayerListener(activity))
        val mediaId = audioBook.id.toString()
        // If the service already holds this book, nothing is reloaded, so playback continues where
        // it is instead of jumping back to the saved positionMs.
        if (controller.currentMediaItem?.mediaId != mediaId) {
            val item = MediaItem.Builder()
                .setMediaId(mediaId)
                .setUri(Uri.fromFile(File(audioBook.filePath)))
                .setMediaMetadata(MediaMetadata.Builder().setTitle(audioBook.title).setArtist(audioBook.author).build())
                .build()
            controller.setMediaItem(item, audioBook.positionMs)
            controller.prepare()
        }
        val speed = controller.playbackParameters.speed
        // The speed selector moves only when the current speed equals a SPEEDS entry exactly; a
        // speed not listed in SPEEDS leaves speedIndex as it was.
        AudioBookPlayerActivity.SPEEDS.indexOfFirst { it == speed }.takeIf { it >= 0 }?.let { activity.speedIndex = it }
        // Duration is not positive while it is unknown, as right after a fresh setMediaItem, so
        // isAttached is false then.
        activity.isAttached = controller.duration > 0
        activity.updateUi()
    }
}
