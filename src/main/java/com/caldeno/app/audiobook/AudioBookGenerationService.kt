/*
 * Runs audiobook creation as a foreground service. Each ACTION_START intent launches one coroutine
 * per audiobook id. That coroutine uploads the source book to a remote server, polls the remote
 * job every three seconds, and downloads the finished M4A into the repository directory. Every
 * record change goes through saveAudioBook, which persists the record and broadcasts
 * ACTION_PROGRESS; it throws CancellationException once the record is deleted, so deleting an
 * audiobook ends its own run. ACTION_CANCEL adds the id to cancelledIds and cancels the job, whose
 * cancellation handler then releases the remote job and marks the record cancelled; when jobs
 * becomes empty the service detaches its notification and stops.
 */
package com.caldeno.app.audiobook

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import android.content.Context
import kotlinx.coroutines.CoroutineStart
import app.audiobook.background.AudiobookApi
import app.audiobook.background.HttpErrorException
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.library.model.AudioBook
import app.library.model.AudioBookStatus
import notifications.AudioBookChannels
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Clients reach this service only through startService intents built from the companion's actions
 * and the id extra, since onBind returns null.
 */
class AudioBookGenerationService : Service() {
    /**
     * SupervisorJob keeps one failing run from cancelling the others, and the IO dispatcher
     * carries the file, repository and network work of each run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds each running generation by audiobook id, from launch until its finally block removes
     * it; an empty map is what stops the service.
     */
    val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * Marks cancellations the user asked for; a cancelled run without its id here, for example
     * after onDestroy, only rethrows and leaves the record as it was.
     */
    @JvmField val cancelledIds = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Lazy, so the application is read only after the service has been attached.
     */
    val app: CaldenoApplication by lazy { application as CaldenoApplication }
    private val cmpClient: AudiobookApi by lazy { AudiobookApi(this) }


    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so older devices skip this.
            val manager = getSystemService(NotificationManager::class.java)!!
            AudioBookChannels.prepare()
            manager.createNotificationChannel(AudioBookChannels.create())
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra yields 0, which both branches reject because they require a
        // positive id.
        val audioBookId = intent?.getLongExtra(EXTRA_AUDIO_BOOK_ID, 0L) ?: 0L
        when (intent?.action) {
            // A repeated START for an id whose job is still active is ignored, so one audiobook
            // never has two runs.
            ACTION_START -> if (audioBookId > 0 && (jobs[audioBookId]?.isActive != true)) {
                // The service enters the foreground before any network work starts.
                startProgressForeground(audioBookId, 0, "Подключение к серверу…")
                jobs[audioBookId] = scope.launch(start = CoroutineStart.LAZY) {
                    // The finally removes the job even when generation fails or is cancelled; the
                    // service stops after its last job, and the detached final notification stays.
                    try {
                        generateAudiobook(audioBookId)
                    } finally {
                        jobs.remove(audioBookId)
                        if (jobs.isEmpty()) {
                            ServiceCompat.stopForeground(this@AudioBookGenerationService, ServiceCompat.STOP_FOREGROUND_DETACH)
                            stopSelf()
                        }
                    }
                }
                // Started only once it is in jobs, so its finally always finds and removes it.
                jobs[audioBookId]?.start()
            }

            // The id is recorded before the cancel so the run's handler sees it as a user
            // cancellation; with no running job, markCancelled runs instead and the service stops
            // if it is idle.
            ACTION_CANCEL -> if (audioBookId > 0L) {
                cancelledIds += audioBookId
                val job = jobs[audioBookId]
                if (job != null) job.cancel() else scope.launch { markCancelled(audioBookId); if (jobs.isEmpty()) stopSelf() }
            }
        }
        // After the process is killed, the last start intent is redelivered; because the record
        // keeps remoteJobId, the resumed run skips the upload and continues polling.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        // Cancels every running job; their finally blocks still clear jobs, but their records stay
        // unchanged because their ids are not in cancelledIds.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun generateAudiobook(audioBookId: Long) {
        // A missing record ends the run silently, while a missing source book marks it failed.
        var audioBook = app.audioBookRepository.find(audioBookId) ?: return
        val book = app.databaseHelper.getBook(audioBook.sourceBookId)
            ?: return markFailed(audioBook, "Исходная книга не найдена")
        val localSource = File(book.filePath)
        val temp = app.audioBookRepository.nextTempFile(audioBookId)
        // For example, id 42 is written to audiobook-42.m4a.
        val finalFile = File(app.audioBookRepository.directory, "audiobook-$audioBookId.m4a")
        try {
            var remoteJobId = audioBook.remoteJobId
            // The upload happens only when no remote job is stored yet, after a health check of
            // the server.
            if (remoteJobId.isNullOrBlank()) {
                cmpClient.checkHealth()
                audioBook = saveAudioBook(
                    audioBook.copy(
                        status = AudioBookStatus.GENERATING,
                        processedCharacters = 0L,
                        totalCharacters = 0L,
                        statusMessage = "Отправка книги на CMP-сервер…",
                        errorMessage = null
                    )
                )
                remoteJobId = cmpClient.uploadBook(localSource, book.title, book.author).id
                // Saved at once so a restarted run reuses this remote job instead of uploading
                // again.
                audioBook = saveAudioBook(audioBook.copy(remoteJobId = remoteJobId))
            }
            // Consecutive failed status requests; reset after every successful poll.
            var failedPolls = 0
            while (true) {
                val job = try {
                    // Non-null here, because it was either stored or just assigned above.
                    cmpClient.getJob(remoteJobId!!)
                } catch (error: IOException) {
                    failedPolls++
                    // Retry network errors, timeouts, rate limits and server errors a few times.
                    val retryable = failedPolls < 6 && (error !is HttpErrorException ||
                        error.httpCode in listOf(408, 429) || error.httpCode in 500..599)
                    if (!retryable) throw error
                    audioBook = saveAudioBook(
                        audioBook.copy(statusMessage = "Нет связи с сервером, повтор через 15 секунд…")
                    )
                    // The waits are 15, 30, 45, 60 and 60 seconds; the sixth consecutive failure
                    // gives failedPolls 6, which is not below 6, so the error is thrown and the
                    // record is marked failed.
                    delay((failedPolls * 15_000L).coerceAtMost(60_000L))
                    continue
                }
                // Each successful poll copies progress, duration and chapters; while synthesizing,
                // the status shows the current chapter if the server sends one.
                audioBook = saveAudioBook(
                    audioBook.copy(
                        status = AudioBookStatus.GENERATING,
                        processedCharacters = job.processedCharacters,
                        totalCharacters = job.totalCharacters,
                        durationMs = job.durationMs,
                        chaptersJson = job.chaptersJson,
                        statusMessage = if (job.stage == "synthesizing") job.currentChapter ?: statusText(job.stage) else statusText(
                            job.stage
                        ),
                        errorMessage = null,
                    )
                )
                // Refreshes the same foreground notification on every poll with the saved record's
                // percentage.
                startProgressForeground(audioBookId, audioBook.progressPercent(), audioBook.currentChapter.orEmpty())
                // "failed" throws into the generic handler below; any other status falls through
                // and the loop polls again.
                when (job.status) {
                    "ready" -> {
                        // The download goes to the temp file and is renamed afterwards, so the
                        // final path never holds a partial M4A.
                        temp.delete()
                        audioBook = saveAudioBook(audioBook.copy(statusMessage = "Скачивание готового M4A…"))
                        cmpClient.downloadAudiobook(temp, remoteJobId)
                        finalFile.delete()
                        // A failed rename reaches the generic handler and marks the record FAILED.
                        if (!temp.renameTo(finalFile)) throw IllegalStateException("Не удалось сохранить готовый M4A-файл")
                        audioBook = saveAudioBook(
                            audioBook.copy(
                                status = AudioBookStatus.READY,
                                filePath = finalFile.absolutePath,
                                processedCharacters = audioBook.totalCharacters,
                                statusMessage = null
                            )
                        )
                        // The remote job is handed to cleanup only after READY is persisted.
                        app.audioJobCleanup.cancelRemoteJob(remoteJobId)
                        app.audioJobCleanup.run()
                        // Uses the foreground id, so the finished notice replaces the progress one
                        // and stays after the finally detaches it.
                        notifyReady(audioBook)
                        return
                    }

                    "cancelled" -> {
                        // A server-side cancellation ends the run without an error message.
                        saveAudioBook(audioBook.copy(status = AudioBookStatus.CANCELLED, statusMessage = null))
                        return
                    }

                    "failed" -> throw IOException(job.error ?: "CMP-сервер не смог создать аудиокнигу")
                }
                // Only consecutive failures count toward the retry limit.
                failedPolls = 0
                delay(3000)
            }
        } catch (throwable: CancellationException) {
            // The record was deleted meanwhile, so no output file is kept for it.
            if (app.audioBookRepository.find(audioBookId) == null) {
                temp.delete()
                finalFile.delete()
            }
            // remove returns true only once, so a user cancellation releases the remote job and
            // saves CANCELLED a single time.
            if (cancelledIds.remove(audioBookId)) {
                audioBook.remoteJobId?.let { app.audioJobCleanup.cancelRemoteJob(it) }
                app.audioJobCleanup.run()
                temp.delete()
                // The record may have been deleted while the cleanup ran.
                if (app.audioBookRepository.find(audioBookId) != null) {
                    saveAudioBook(audioBook.copy(status = AudioBookStatus.CANCELLED, statusMessage = null))
                }
            }
            // Rethrown so the coroutine ends as cancelled; the Throwable clause below does not run
            // for it.
            throw throwable
        } catch (throwable: Throwable) {
            temp.delete()
            Log.e(TAG, "Audiobook generation failed for id=$audioBookId", throwable)
            // Joins the cause chain. For example, an IOException "timeout" caused by an exception
            // with no message gives "timeout → " followed by that exception's class name.
            val message = generateSequence(throwable) { it.cause }
                .distinct()
                .joinToString(" → ") { it.message ?: it.javaClass.simpleName }
            markFailed(audioBook, message)
        }
    }

    /**
     * Called from inside a run, the thrown CancellationException lands in generateAudiobook's
     * cancellation handler, which deletes the files because the record is gone.
     */
    fun saveAudioBook(audioBook: AudioBook): AudioBook {
        if (app.audioBookRepository.find(audioBook.id) == null) {
            audioBook.remoteJobId?.let { app.audioJobCleanup.cancelRemoteJob(it) }
            app.audioJobCleanup.run()
            throw CancellationException("Задание удалено")
        }
        val saved = app.audioBookRepository.save(audioBook)
        // The broadcast is limited to this app's package and carries only the id; receivers must
        // reload the record.
        sendBroadcast(Intent(ACTION_PROGRESS).setPackage(packageName).putExtra(EXTRA_AUDIO_BOOK_ID, saved.id))
        return saved
    }

    private fun startProgressForeground(audioBookId: Long, progress: Int, message: String) {
        // Base plus id modulo 10,000, e.g. id 123456 gives 52000 + 3456 = 55456; notifyReady,
        // markFailed and cancelNotification use the same formula so they replace this entry.
        val notificationId = AUDIOBOOK_NOTIFICATION_BASE + (audioBookId % 10_000).toInt()
        val notification = buildProgressNotification(audioBookId, progress, message, indeterminate = true)
        // On API 34 and above, the special-use foreground type is passed.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId, notification, foregroundType)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, foregroundType)
        } else {
            startForeground(notificationId, notification)
        }
    }

    private fun notifyReady(audioBook: AudioBook) {
        getSystemService(NotificationManager::class.java)!!
            .notify(
                AUDIOBOOK_NOTIFICATION_BASE + (audioBook.id % 10_000).toInt(),
                buildProgressNotification(audioBook.id, 100, "Аудиокнига готова", indeterminate = false),
            )
    }

    /**
     * Returns early for a deleted record, so saveAudioBook cannot throw from inside the failure
     * handler.
     */
    private fun markFailed(audioBook: AudioBook, message: String) {
        if (app.audioBookRepository.find(audioBook.id) == null) return
        val failed = saveAudioBook(
            audioBook.copy(status = AudioBookStatus.FAILED, statusMessage = null, errorMessage = message)
        )
        getSystemService(NotificationManager::class.java)!!
            .notify(
                AUDIOBOOK_NOTIFICATION_BASE + (failed.id % 10_000).toInt(),
                buildProgressNotification(
                    failed.id,
                    failed.progressPercent(),
                    "Ошибка: $message", false
                )
            )
    }

    private fun markCancelled(audioBookId: Long) {
        // Clears the id so it does not linger when no run was there to consume it.
        cancelledIds.remove(audioBookId)
        val current = app.audioBookRepository.find(audioBookId) ?: return
        // An audiobook that is already cancelled is left as it is.
        if (current.status == AudioBookStatus.CANCELLED) return
        // As after a cancelled run: the remote job is released and no output file is kept.
        current.remoteJobId?.let { app.audioJobCleanup.cancelRemoteJob(it) }
        app.audioJobCleanup.run()
        // Both the temp and final output files are deleted.
        app.audioBookRepository.nextTempFile(audioBookId).delete()
        app.audioBookRepository.getAudioFile(audioBookId).delete()
        saveAudioBook(
            current.copy(
                status = AudioBookStatus.CANCELLED,
                statusMessage = null,
            )
        )
    }

    private fun buildProgressNotification(
        audioBookId: Long,
        progress: Int,
        message: String,
        indeterminate: Boolean
    ): Notification {
        val builder = NotificationCompat.Builder(this, AUDIOBOOK_CHANNEL)
            .setSmallIcon(R.drawable.ic_reader_v2_voice)
            .setContentTitle("Создание аудиокниги · VoiceStudio")
            .setContentText(message)
            .setOngoing(indeterminate)
            .setOnlyAlertOnce(true)
        // The bar is indeterminate only while progress is 0 or less; progress 40 shows a fixed 40
        // of 100.
        builder.setProgress(100, progress, indeterminate && progress <= 0)
        if (indeterminate) {
            // Using the id as request code gives each audiobook its own cancel PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            val cancel = PendingIntent.getService(
                this,
                audioBookId.toInt(),
                Intent(this, AudioBookGenerationService::class.java)
                    .setAction(ACTION_CANCEL)
                    .putExtra(EXTRA_AUDIO_BOOK_ID, audioBookId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(NotificationCompat.Action(null, "Отменить", cancel))
        }
        return builder.build()
    }

    /**
     * Maps the server's stage names to display texts; an unknown stage gets a generic processing
     * text.
     */
    private fun statusText(stage: String) = when (stage) {
        "queued" -> "В очереди на CMP-сервере…"
        "extracting" -> "Подготовка текста книги…"
        "loading_model" -> "Подготовка голоса VoiceStudio…"
        "synthesizing" -> "Создание аудиокниги…"
        "encoding" -> "Сборка итогового M4A…"
        "ready" -> "Аудиокнига готова"
        else -> "Обработка на CMP-сервере…"
    }

    /**
     * Actions and the extra key are shared with callers; ACTION_PROGRESS is the broadcast sent
     * after each save.
     */
    companion object {
        const val ACTION_START = "com.caldeno.app.audiobook.START"
        const val ACTION_CANCEL = "com.caldeno.app.audiobook.CANCEL"
        const val ACTION_PROGRESS = "com.caldeno.app.audiobook.PROGRESS"
        const val EXTRA_AUDIO_BOOK_ID = "audio_book_id"
        const val AUDIOBOOK_CHANNEL = "audiobook_generation"
        const val AUDIOBOOK_NOTIFICATION_BASE = 52_000
        const val TAG = "AudioBookGeneration"

        /** Entry of AudioBookCoroutine2's generation run (and of its Java continuation). */
        @JvmStatic
        suspend fun generateAudiobook(service: AudioBookGenerationService, audioBookId: Long) =
            service.generateAudiobook(audioBookId)

        /** Removes the progress or final notification of an audiobook (when it is deleted). */
        @JvmStatic
        fun cancelNotification(context: Context, audioBookId: Long) {
            // Must match the id formula in startProgressForeground to remove the right entry.
            context.getSystemService(NotificationManager::class.java)!!
                .cancel(AUDIOBOOK_NOTIFICATION_BASE + (audioBookId % 10_000).toInt())
        }

        /** Asks the service to cancel the creation of an audiobook. */
        @JvmStatic
        fun cancel(context: Context, audioBookId: Long) {
            // If the service is not running, this starts it; onStartCommand then finds no job,
            // runs markCancelled and stops.
            context.startService(
                Intent(context, AudioBookGenerationService::class.java)
                    .setAction(ACTION_CANCEL)
                    .putExtra(EXTRA_AUDIO_BOOK_ID, audioBookId)
            )
        }
    }
}
