package app.audiobook.background

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Remote audiobook jobs whose DELETE is still owed to the server. The ids live in the string set "pending" of
 * its own SharedPreferences, so a delete that failed (no network, server down) is retried by
 * [PendingRetryCoroutine] in this run and after the next start of the app.
 */
class AudioJobCleanup(context: Context, private val scope: CoroutineScope, val applicationProvider: () -> Any) {
    val prefs: SharedPreferences = context.getSharedPreferences("audiobook_remote_jobs", Context.MODE_PRIVATE)
    private var retry: Job? = null

    fun pendingIds(): Set<String> = prefs.getStringSet("pending", null).orEmpty().toSet()

    /** Queues a remote job for deletion; [run] sends it. */
    fun cancelRemoteJob(id: String) {
        synchronized(this) { prefs.edit().putStringSet("pending", pendingIds() + id).commit() }
    }

    /** Starts one retry run over the pending ids unless one is already running or nothing is pending. */
    @Synchronized
    fun run() {
        if (retry?.isActive == true || pendingIds().isEmpty()) return
        retry = scope.launch(Dispatchers.IO) { PendingRetryCoroutine(this@AudioJobCleanup).invokeSuspend() }
    }
}
