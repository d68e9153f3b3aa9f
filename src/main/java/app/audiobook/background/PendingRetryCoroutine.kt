/*
 * Retries the server delete for each id in the stored "pending" set and removes an id from the set
 * once its delete returns true. Each round re-reads the set, and the loop ends when the set is
 * empty or when too many rounds have failed.
 */
package app.audiobook.background

import app.di.ApplicationProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class PendingRetryCoroutine(private val store: AudioJobCleanup) {
    suspend fun invokeSuspend() {
        var attempts = 0
        while (store.pendingIds().isNotEmpty()) {
            var allDeleted = true
            for (id in store.pendingIds()) {
                val deleted = try {
                    ((store.applicationProvider as ApplicationProvider).invoke() as AudiobookApi).deleteAudiobook(id)
                } catch (error: Exception) {
                    // Rethrown so that cancelling the coroutine stops the loop instead of counting
                    // as a failed delete.
                    if (error is CancellationException) throw error
                    false
                }
                if (deleted) {
                    synchronized(store) {
                        // The set is re-read inside the lock, so only this id is removed from the
                        // current contents.
                        store.prefs.edit().putStringSet("pending", store.pendingIds() - id).commit()
                    }
                } else {
                    allDeleted = false
                }
            }
            if (!allDeleted) {
                // Wait 15 s more after each failed round, at most 60 s; give up after 6 rounds.
                attempts++
                if (attempts >= 6) {
                    return
                }
                // Failed rounds 1 to 5 wait 15, 30, 45, 60 and 60 seconds.
                val delayMs = attempts * 15_000L
                delay(if (delayMs > 60_000L) 60_000L else delayMs)
            }
        }
    }
}
