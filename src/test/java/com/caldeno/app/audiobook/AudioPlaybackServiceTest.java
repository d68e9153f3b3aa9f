/*
 * Drives AudioPlaybackService end to end under Robolectric, through a MediaController. setUp
 * stores a two-minute silent WAV as an audiobook row and creates the service. It registers the
 * service's onBind binder so a SessionToken can connect a controller, then sets a media item whose
 * id is that row's id and prepares it. The tests send commands on the controller and check the
 * service's own player field. Because commands arrive asynchronously, every wait alternates a real
 * 20 ms sleep with idling the main looper. Sleep-timer state comes back to the controller as
 * session extras.
 */
package com.caldeno.app.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;

import com.caldeno.app.CaldenoApplication;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/** The playback service through a MediaController, as the player screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {
    CaldenoApplication app;
    AudioPlaybackService service;
    org.robolectric.android.controller.ServiceController<AudioPlaybackService> serviceController;
    MediaController controller;
    long audioBookId;

    /** Two minutes of silence as 8 kHz 16-bit mono WAV. */
    public static File silence(File dir) throws Exception {
        // 8000 samples per second × 2 bytes per sample × 120 seconds = 1,920,000 bytes of PCM.
        // They are all zero, so the audio is silent, and its length matches the 120_000 ms
        // duration stored in setUp.
        int bytes = 8000 * 2 * 120;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Builds the 44-byte PCM WAV header in little-endian order, as RIFF requires. The RIFF
        // size is 36 plus the data length. Then come a 16-byte fmt chunk, format 1 (PCM), 1
        // channel and 8000 Hz. The byte rate is 8000 × 2 = 16000 and the block align is 2, at 16
        // bits per sample. Last is the data chunk length.
        header.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        // The fixed name lets setUp rebuild the same path for the media item URI; a second call in
        // the same directory overwrites the file.
        File file = new File(dir, "silence.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Before
    public void setUp() throws Exception {
        app = (CaldenoApplication) RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The returned id becomes the media id below. The first test expects this row's positionMs
        // to follow the player.
        audioBookId = app.databaseHelper.saveAudioBook(new AudioBook(0, 7, "Тишина", "Автор", silence(app.getFilesDir()).getPath(), null,
                AudioBookStatus.READY, 10, 10, 120_000, 0, "[]", null, null, now, now));
        serviceController = Robolectric.buildService(AudioPlaybackService.class).create();
        service = serviceController.get();
        ComponentName component = new ComponentName(app, AudioPlaybackService.class);
        // Registers the binder of the already created service for this component, so binding to it
        // through the SessionToken reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)));
        ListenableFuture<MediaController> future = new MediaController.Builder(app, new SessionToken(app, component)).buildAsync();
        // Idling the main looper lets the asynchronous connection finish before future.get() is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        controller = future.get();
        controller.setMediaItem(new MediaItem.Builder().setMediaId(String.valueOf(audioBookId))
                .setUri(Uri.fromFile(new File(app.getFilesDir(), "silence.wav"))).build(), 4_000);
        controller.prepare();
        // Polls for up to 1500 × 20 ms, about 30 s, until the service's player is READY. A timeout
        // does not fail here; the tests' own assertions fail instead.
        for (int i = 0; i < 1500 && service.player.getPlaybackState() != androidx.media3.common.Player.STATE_READY; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        controller.release();
        serviceController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlsReachThePlayerAndThePositionIsSavedUnderTheMediaId() throws Exception {
        controller.setPlaybackSpeed(1.5f);
        controller.seekTo(6_000);
        // Speed and seek reach the player asynchronously, so the test waits until the position is
        // within 300 ms of 6,000, the same tolerance the assertion uses.
        await(() -> Math.abs(service.player.getCurrentPosition() - 6_000) < 300);
        assertEquals(1.5f, service.player.getPlaybackParameters().speed, 0.001f);
        assertEquals(6_000, service.player.getCurrentPosition(), 300);

        controller.play();
        await(() -> service.player.isPlaying());
        assertTrue(service.player.getPlayWhenReady());
        controller.pause();
        await(() -> !service.player.getPlayWhenReady());
        assertFalse(service.player.getPlayWhenReady());
        // After the pause, the test waits until the stored positionMs equals the player's position
        // exactly. This shows that pausing saves the position under the media id.
        await(() -> app.databaseHelper.getAudioBook(audioBookId).positionMs == service.player.getCurrentPosition());
        assertEquals(service.player.getCurrentPosition(), app.databaseHelper.getAudioBook(audioBookId).positionMs);
        // Playback started at 6,000 and only ran forward, so the saved position cannot be below
        // it.
        assertTrue(service.player.getCurrentPosition() >= 6_000);
    }

    /**
     * Shared poll of up to 1500 rounds, each a 20 ms sleep and a main-looper idle. It returns
     * quietly on timeout and leaves the failure to the caller's assertion.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theSleepTimerPausesAtItsDeadline() throws Exception {
        controller.play();
        for (int i = 0; i < 500 && !service.player.getPlayWhenReady(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bundle args = new Bundle();
        args.putInt("minutes", 15);
        // The minutes travel in the args bundle, not in the SessionCommand's own extras. The reply
        // is read back as the "sleep.deadline.elapsed" session extra, where 0 means no timer.
        controller.sendCustomCommand(new SessionCommand("caldeno.sleep", Bundle.EMPTY), args);
        for (int i = 0; i < 500 && controller.getSessionExtras().getLong("sleep.deadline.elapsed") == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        long deadline = controller.getSessionExtras().getLong("sleep.deadline.elapsed");
        // Expected deadline = elapsedRealtime + 15 × 60,000 = now + 900,000 ms, with 1 s allowed
        // for the polling above.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60_000L, deadline, 1_000);
        assertTrue(service.player.getPlayWhenReady());

        // Robolectric's clock jumps the full 15 minutes at once. Idling then runs what was due at
        // the deadline. The test expects the player to stop playing and the extra to return to 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        for (int i = 0; i < 500 && (service.player.getPlayWhenReady() || controller.getSessionExtras().getLong("sleep.deadline.elapsed") != 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(service.player.getPlayWhenReady());
        assertEquals(0, controller.getSessionExtras().getLong("sleep.deadline.elapsed"));
    }
}
