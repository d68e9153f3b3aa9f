/*
 * Exercises AudioBookPlayerActivity against a real AudioPlaybackService instance. The test stores
 * a silent audiobook with a saved position of 3,000 ms and two chapters. It binds the created
 * service as AudioPlaybackServiceTest does, then launches the screen with the row id. After each
 * button press, waitFor idles the main looper and calls updateUi until the service's player or the
 * screen's labels show the change. The screen's player field and the service's player are read
 * side by side, so each step checks both the UI and the playback state behind it.
 */
package com.caldeno.app.ui.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;

import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.R;
import com.caldeno.app.audiobook.AudioPlaybackService;
import com.caldeno.app.audiobook.AudioPlaybackServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The player screen's controls, through its MediaController to the playback service. */
@RunWith(RobolectricTestRunner.class)
public class AudioBookPlayerActivityTest {
    ServiceController<AudioPlaybackService> service;
    ActivityController<AudioBookPlayerActivity> screen;

    /**
     * Each round runs pending main-looper tasks, then sleeps 20 ms so work on other threads can
     * post its results.
     */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    AudioBookPlayerActivity activity;

    /**
     * Polls for up to 500 rounds, about 10 s, and ends silently on timeout. updateUi runs every
     * round, so labels are refreshed from the latest player state before the condition is checked
     * again.
     */
    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle(1);
            activity.updateUi();
        }
    }

    @After
    public void tearDown() {
        // The screen goes through pause, stop and destroy before the service is destroyed. The
        // final idle runs the callbacks those steps post.
        screen.pause().stop().destroy();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseSeekSpeedAndSleepTimer() throws Exception {
        CaldenoApplication app = (CaldenoApplication) RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        String file = AudioPlaybackServiceTest.silence(app.getFilesDir()).getPath();
        // The saved position is 3,000 ms. The chapters start at 0 and 20,000 ms; the chapter-label
        // check after the seeks depends on that boundary.
        long id = app.databaseHelper.saveAudioBook(new AudioBook(0, 7, "Тишина", "Автор", file, null,
                AudioBookStatus.READY, 10, 10, 120_000, 3_000, "[{\"startMs\":0,\"title\":\"Начало\"},{\"startMs\":20000,\"title\":\"Конец\"}]",
                null, null, now, now));
        service = Robolectric.buildService(AudioPlaybackService.class).create();
        ComponentName component = new ComponentName(app, AudioPlaybackService.class);
        // Registers the created service's binder for its component, so the screen's controller
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)));
        screen = Robolectric.buildActivity(AudioBookPlayerActivity.class,
                new Intent(app, AudioBookPlayerActivity.class).putExtra("audio_book_id", id)).setup();
        activity = screen.get();
        // Waits up to 100 rounds for isAttached. The title and the restored position are checked
        // only after it.
        for (int i = 0; i < 100 && !activity.isAttached; i++) {
            settle(1);
        }
        assertTrue(activity.isAttached);
        TextView title = activity.findViewById(R.id.player_title);
        assertEquals("Тишина", title.getText().toString());
        // The saved position is restored.
        assertEquals(3_000, service.get().player.getCurrentPosition(), 300);

        TextView play = activity.findViewById(R.id.player_play_button);
        play.performClick();
        // The wait needs both the pause glyph on the button and playWhenReady on the service,
        // since the label and the player update separately.
        waitFor(() -> play.getText().toString().equals("Ⅱ") && service.get().player.getPlayWhenReady());
        assertTrue(service.get().player.getPlayWhenReady());

        // Pause: the label flips back and the position is saved under the audiobook id.
        play.performClick();
        waitFor(() -> !service.get().player.getPlayWhenReady());
        assertEquals("▶", play.getText().toString());
        waitFor(() -> app.getAudioBookRepository().find(id).positionMs == service.get().player.getCurrentPosition());
        assertEquals(service.get().player.getCurrentPosition(), app.getAudioBookRepository().find(id).positionMs);

        long before = activity.player.getCurrentPosition();
        activity.findViewById(R.id.player_rewind_button).performClick();
        // Rewind goes back 15,000 ms, clamped at 0. For example, from about 3,000 ms the target is
        // max(0, −12,000) = 0.
        waitFor(() -> service.get().player.getCurrentPosition() == Math.max(0, before - 15_000));
        assertEquals(Math.max(0, before - 15_000), service.get().player.getCurrentPosition());
        long back = activity.player.getCurrentPosition();
        activity.findViewById(R.id.player_forward_button).performClick();
        // Forward adds 30,000 ms; from 0 that lands at 30,000, past the 20,000 ms chapter start.
        waitFor(() -> service.get().player.getCurrentPosition() == back + 30_000);
        assertEquals(back + 30_000, service.get().player.getCurrentPosition());
        activity.updateUi();
        // The expected chapter is whichever stored chapter holds the position: at 20,000 ms or
        // later it is the second title, otherwise the first.
        assertEquals(activity.player.getCurrentPosition() >= 20_000 ? "Конец" : "Начало", ((TextView) activity.findViewById(R.id.player_chapter)).getText().toString());

        // Speed: the label goes to the speed button, the title stays.
        activity.findViewById(R.id.player_speed_button).performClick();
        // In this test one press of the speed button gives 1.25; the label then reads "1.25x".
        waitFor(() -> service.get().player.getPlaybackParameters().speed == 1.25f);
        assertEquals("1.25x", ((TextView) activity.findViewById(R.id.player_speed_button)).getText().toString());
        assertEquals("Тишина", title.getText().toString());
        assertEquals(1.25f, service.get().player.getPlaybackParameters().speed, 0.001f);

        activity.findViewById(R.id.player_sleep_button).performClick();
        settle(2);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the second item (position 1) of the sleep dialog's list; the test then expects
        // "15м" on the sleep button.
        dialog.getListView().performItemClick(null, 1, 1);
        // The service's sleepTimerDeadline turns positive once the command is handled. The button
        // label is waited for separately because it changes only when updateUi runs.
        waitFor(() -> service.get().sleepTimerDeadline > 0);
        waitFor(() -> ((TextView) activity.findViewById(R.id.player_sleep_button)).getText().toString().equals("15м"));
        assertEquals("15м", ((TextView) activity.findViewById(R.id.player_sleep_button)).getText().toString());
    }
}
