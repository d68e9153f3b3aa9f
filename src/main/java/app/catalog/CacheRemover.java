package app.catalog;

import downloads.DownloadTracker;
import kotlinx.coroutines.Job;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Completion callback for the job stored under key. The cause argument is ignored.
 */
public final class CacheRemover implements Function1 {
    public final DownloadTracker cache;

    public final String key;

    public final Job job;

    public CacheRemover(DownloadTracker cache, String key, Job job) {
        this.cache = cache;
        this.key = key;
        this.job = job;
    }

    @Override  // kotlin.jvm.functions.Function1
    public final Object invoke(Object cause) {
        DownloadTracker cache = this.cache;
        String key = this.key;
        Job job = this.job;
        // Only drop the entry if it still belongs to the finished job
        synchronized(cache) {
            // Uses reference equality, so a newer job stored under the same key survives.
            if(((LinkedHashMap)cache.jobs).get(key) == job) {
                ((LinkedHashMap)cache.jobs).remove(key);
            }

            return Unit.INSTANCE;
        }
    }
}
