/*
 * Uploads a one-paragraph FB2 through the paired stub TTS server, then points the audio service
 * setting at a local port where nothing answers, so the first cleanup run's remote delete fails
 * and the job id stays in pendingIds. A second AudioJobCleanup, built after pointAppAt restores
 * both URLs, finds the same id queued, sends the delete and empties the queue. The test relies on
 * the pending ids outliving the first instance, and on the settings repository that both instances
 * read.
 */
package app.audiobook.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.di.ApplicationProvider;

import com.caldeno.app.CaldenoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

/** A remote delete that failed stays queued and is sent by a later run (as after the next app start). */
@RunWith(RobolectricTestRunner.class)
public class PendingDeleteTest {
    @Test
    public void aFailedDeleteIsRetriedByTheNextRun() throws Exception {
        CaldenoApplication app = (CaldenoApplication) RuntimeEnvironment.getApplication();
        try (TtsStub stub = new TtsStub()) {
            stub.pair(app);
            File book = new File(app.getFilesDir(), "short.fb2");
            Files.write(book.toPath(), "<FictionBook><body><section><p>Раз.</p></section></body></FictionBook>".getBytes(StandardCharsets.UTF_8));
            String jobId = new AudiobookApi(app).uploadBook(book, "Раз", "Автор").id;

            // The server is unreachable: the delete fails and the id stays queued while the run waits to retry.
            app.getSettingsRepository().saveSetting("AudioServiceUrl", "http://127.0.0.1:9/caldeno-tts/");
            // The first run gets its own scope so that its retry wait can be cancelled before the
            // second instance works on the same queue.
            CoroutineScope firstScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
            AudioJobCleanup first = new AudioJobCleanup(app, firstScope, new ApplicationProvider(app, 0));
            first.cancelRemoteJob(jobId);
            first.run();
            // The fixed pause gives the failed attempt time to finish before the queue is checked.
            Thread.sleep(1000);
            assertTrue(first.pendingIds().contains(jobId));
            CoroutineScopeKt.cancel(firstScope, null);

            stub.pointAppAt(app);
            AudioJobCleanup second = new AudioJobCleanup(app, CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), new ApplicationProvider(app, 0));
            second.run();
            // Polls for at most 100 × 50 ms, about 5 s.
            for (int i = 0; i < 100 && !second.pendingIds().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue(second.pendingIds().isEmpty());
            // A 404 for the job shows that the server really removed it.
            assertEquals(404, stub.jobStatus(app, jobId));
        }
    }
}
