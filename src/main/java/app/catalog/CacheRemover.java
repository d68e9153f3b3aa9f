/*
 * Kotlin Function1 callback bound to a tracker, key and job; when invoked it ignores its argument,
 * may clear the tracker's jobs entry for that key, and returns Unit.
 */
package app.catalog;

import downloads.DownloadTracker;
import kotlinx.coroutines.Job;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CacheRemover implements Function1 {
    public final DownloadTracker tracker;

    public final String key;

    public final Job job;

    public CacheRemover(DownloadTracker tracker, String key, Job job) {
        this.tracker = tracker;
        this.key = key;
        this.job = job;
    }

    @Override  // kotlin.jvm.functions.Function1
    public final Object invoke(Object cause) {
        DownloadTracker tracker = this.tracker;
        String key = this.key;
        Job job = this.job;
        // Only drop the entry if it still belongs to the finished job
        synchronized(tracker) {
            // Reference comparison, so a different job later stored under the same key stays in
            // the map.
            if(tracker.jobs.get(key) == job) {
                tracker.jobs.remove(key);
            }

            return Unit.INSTANCE;
        }
    }
}
