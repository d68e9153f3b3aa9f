package com.caldeno.app.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.audiobook.background.TtsStub;
import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;

import com.caldeno.app.CaldenoApplication;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The generation service against the TTS stand-in: ready, failed, cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AudioBookGenerationTest {
    /**
     * Two titled sections, so the ready row's chaptersJson has a second entry, which the first
     * test reads at index 1.
     */
    static final String FB2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><body>"
            + "<section><title><p>Первая глава</p></title><p>Жили-были дед и баба.</p></section>"
            + "<section><title><p>Вторая глава</p></title><p>Снесла курочка яичко.</p></section></body></FictionBook>";

    CaldenoApplication app;
    TtsStub stub;

    @Before
    public void setUp() throws Exception {
        app = (CaldenoApplication) RuntimeEnvironment.getApplication();
        stub = new TtsStub();
        stub.pair(app);
    }

    @After
    public void tearDown() {
        stub.close();
    }

    AudioBook queue(String fileName, String content) throws Exception {
        File file = new File(app.getFilesDir(), fileName);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The saved Book points at the written file and always has format fb2, even when the file
        // is named broken.epub as in the failure test.
        long bookId = app.databaseHelper.saveBook(new Book(0, "Курочка Ряба", "Народная", file.getPath(), fileName, "fb2",
                null, 0, null, null, null, 1L, 0L, 0, 0, null, null));
        long now = System.currentTimeMillis();
        // The row starts QUEUED with an empty chapter list "[]". The service is then started with
        // its id, and the returned row is read back from the repository.
        long id = app.databaseHelper.saveAudioBook(new AudioBook(0, bookId, "Курочка Ряба", "Народная", "", null,
                AudioBookStatus.QUEUED, 0, 0, 0, 0, "[]", null, null, now, now));
        return app.getAudioBookRepository().find(id);
    }

    ServiceController<AudioBookGenerationService> start(long id) {
        Intent intent = new Intent(app, AudioBookGenerationService.class).setAction("com.caldeno.app.audiobook.START").putExtra("audio_book_id", id);
        // Start id 1. The cancel test later sends start ids 2 and 3 to this same controller, so
        // every command reaches one service instance.
        return Robolectric.buildService(AudioBookGenerationService.class, intent).create().startCommand(0, 1);
    }

    AudioBook await(long id, AudioBookStatus status) throws Exception {
        // Polls up to 300 times at 100 ms, about thirty seconds. Each round idles the main looper
        // so that work the service posts there runs. On timeout, the error message includes the
        // last row.
        for (int i = 0; i < 300; i++) {
            AudioBook row = app.getAudioBookRepository().find(id);
            if (row.status == status) {
                return row;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("status never became " + status + ": " + app.getAudioBookRepository().find(id));
    }

    String notificationText(long id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is 52000 plus the row id modulo 10000, with a null tag. For example,
        // row 12345 gives 52000 + 2345 = 54345.
        Notification notification = shadowOf(manager).getNotification(null, 52000 + (int) (id % 10000));
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void generatesTheM4aAndStopsWhenItsJobEnds() throws Exception {
        AudioBook audioBook = queue("ryaba.fb2", FB2);
        ServiceController<AudioBookGenerationService> service = start(audioBook.id);
        AudioBook ready = await(audioBook.id, AudioBookStatus.READY);

        // The generated file must be non-empty, every counted character must be processed, and the
        // duration must be positive.
        assertTrue(new File(ready.filePath).length() > 0);
        assertEquals(ready.totalCharacters, ready.processedCharacters);
        assertTrue(ready.durationMs > 0);
        JSONArray chapters = new JSONArray(ready.chaptersJson);
        assertEquals("Вторая глава", chapters.getJSONObject(1).getString("title"));
        assertEquals("Аудиокнига готова", notificationText(audioBook.id));
        // The service stops itself only after READY is written, so this waits up to five more
        // seconds for that stop.
        for (int i = 0; i < 50 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The remote job is released once the file is stored.
        for (int i = 0; i < 50 && stub.jobStatus(app, ready.remoteJobId) != 404; i++) {
            Thread.sleep(100);
        }
        assertEquals(404, stub.jobStatus(app, ready.remoteJobId));
    }

    @Test
    public void aBookTheServerCannotReadEndsFailedWithItsError() throws Exception {
        AudioBook audioBook = queue("broken.epub", "not a zip");
        start(audioBook.id);
        AudioBook failed = await(audioBook.id, AudioBookStatus.FAILED);

        assertTrue(failed.errorMessage, failed.errorMessage.contains("Не удалось прочитать книгу"));
        // The row is saved before the notification is posted.
        for (int i = 0; i < 50 && !String.valueOf(notificationText(audioBook.id)).startsWith("Ошибка: "); i++) {
            Thread.sleep(100);
        }
        assertTrue(notificationText(audioBook.id).startsWith("Ошибка: "));
    }

    @Test
    public void cancelStopsTheRunAndDeletesTheRemoteJob() throws Exception {
        AudioBook audioBook = queue("ryaba.fb2", FB2);
        ServiceController<AudioBookGenerationService> service = start(audioBook.id);
        AudioBook uploaded = null;
        // Polls every 50 ms, for about five seconds, until the row holds a remoteJobId. That way
        // the cancel reaches a run that already has a remote job to delete.
        for (int i = 0; i < 100 && (uploaded == null || uploaded.remoteJobId == null); i++) {
            Thread.sleep(50);
            uploaded = app.getAudioBookRepository().find(audioBook.id);
        }
        assertNotNull(uploaded.remoteJobId);
        // CANCEL goes to the running service through withIntent on the same controller, as a
        // second start command.
        service.withIntent(new Intent(app, AudioBookGenerationService.class).setAction("com.caldeno.app.audiobook.CANCEL")
                .putExtra("audio_book_id", audioBook.id)).startCommand(0, 2);

        AudioBook cancelled = await(audioBook.id, AudioBookStatus.CANCELLED);
        for (int i = 0; i < 50 && stub.jobStatus(app, uploaded.remoteJobId) != 404; i++) {
            Thread.sleep(100);
        }
        assertEquals(404, stub.jobStatus(app, uploaded.remoteJobId));
        // A cancelled row keeps no current chapter.
        assertNull(cancelled.currentChapter);
        // Waits up to five seconds for AudioJobCleanup to report no pending ids once the remote
        // delete is done.
        for (int i = 0; i < 50 && !app.getAudioJobCleanup().pendingIds().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(app.getAudioJobCleanup().pendingIds().isEmpty());
        // A cancel that comes after the run has ended leaves no id behind to misread a later shutdown.
        service.startCommand(0, 3);
        // Start id 3 repeats the CANCEL intent that withIntent set above. The service's
        // cancelledIds must then drain back to empty within about five seconds.
        for (int i = 0; i < 50 && !service.get().cancelledIds.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(service.get().cancelledIds.isEmpty());
    }
}
