package app.audiobook.background

import android.content.ComponentName
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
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

internal class AudioBookCoroutine2(
    private val context: ContextWrapper,
    private val bookId: Long,
    private val kind: Int
) {
    suspend fun invokeSuspend() {
        if (kind == 0) {
            val service = context as AudioBookGenerationService
            val jobs = service.jobs
            // finally removes the job even when generation fails or is cancelled. The service
            // stops only after its last running job ends.
            try {
                AudioBookGenerationService.generateAudiobook(service, bookId)
                return
            } finally {
                jobs.remove(bookId)
                if (jobs.isEmpty()) {
                    service.stopSelf()
                }
            }
        }
        // Every kind other than 0 requires an AudioBookPlayerActivity.
        val activity = context as AudioBookPlayerActivity
        @Suppress("UNCHECKED_CAST")
        val pair = withContext(Dispatchers.IO) {
            AudioBookCoroutine(activity, bookId, 1).invokeSuspend(Unit)
        } as Pair<AudioBook?, Book?>
        val audioBook = pair.first
        val book = pair.second
        // A missing record, a status other than READY or an absent file closes the screen before
        // any player setup.
        if (audioBook == null || audioBook.status != AudioBookStatus.READY || !File(audioBook.filePath).isFile) {
            Toast.makeText(activity, "Файл аудиокниги недоступен", Toast.LENGTH_LONG).show()
            activity.finish()
            return
        }
        activity.listener = audioBook
        // Malformed chapter JSON, or a chapter lacking startMs or title, gives an empty chapter
        // list rather than failing the screen.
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
        (activity.binding.controls as TextView).text = audioBook.title
        activity.binding.title.text = audioBook.author
        ViewCompatUtils.setCoverImage(activity.binding.icon, book?.coverImage)
        val browserClient = o3.t4_2(activity, ComponentName(activity, AudioPlaybackService::class.java))
        val queue = s5.f(23)
        val looper = m1.m0_2.q()
        val controller = o3.e0_2(looper)
        val tokenConfig = if (browserClient.a.b()) {
            val playerSession = k1.f(activity)
            val sessionToken = o1.j(playerSession)
            p3.o0_2(sessionToken)
        } else null
        val mediaController = o3.c0_2(activity, browserClient, Bundle.EMPTY, queue, looper, controller, tokenConfig)
        m1.m0_2.I(Handler(looper), o3.z_2(controller, mediaController, 0))
        activity.connection = controller
        val request = ScriptTask(activity, controller, audioBook, 1)
        // Context.getMainExecutor exists only from API 28. Older versions wrap a Handler on the
        // main looper instead.
        val executor: Executor = if (Build.VERSION.SDK_INT >= 28) {
            ContextCompat.getMainExecutor(activity)
        } else {
            m0.b_2(Handler(activity.mainLooper), 0)
        }
        controller.a(request, executor)
    }
}
