/*
 * Runs an ExoPlayer set up for spoken audio inside a Media3 session service, and offers connected
 * controllers a sleep-timer custom command. onCreate builds the player and session and posts a
 * ticker on the main-thread handler. onDestroy removes the ticker, publishes a last state and
 * releases the session, then the player. updatePlaybackState is the step they share: setSleepTimer
 * and onDestroy call it to push the deadline into the session extras and to launch a save of the
 * current item's position on the application's coroutine scope. Media items added by controllers
 * are resolved through EncryptedDeviceStore before they reach the player.
 */
package com.caldeno.app.audiobook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import app.audiobook.background.EncryptedDeviceStore;
import app.audiobook.background.PlaybackPositionListener;
import app.audiobook.background.PlaybackTicker;
import app.audiobook.background.PositionSaveJob;

import com.caldeno.app.CaldenoApplication;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Plays audiobooks for the player screen through a Media3 MediaSession. Controllers may send the custom
 * command "caldeno.sleep" with the int argument "minutes" (0 turns the timer off); the deadline is published in
 * the session extras as "sleep.deadline.elapsed" (SystemClock.elapsedRealtime ms, 0 = none). A 500 ms ticker
 * pauses at the deadline and, every 5 s or on play/pause, saves the position of the current item under its
 * media id (the audiobook id).
 */
public final class AudioPlaybackService extends MediaSessionService {
    public static final String SLEEP_COMMAND = "caldeno.sleep";
    public static final String SLEEP_DEADLINE = "sleep.deadline.elapsed";

    /**
     * Created in onCreate; the methods below read it, and the session, without a null check.
     */
    public ExoPlayer player;
    /**
     * Bound to the main looper, so the ticker posted in onCreate runs on the main thread alongside
     * the player.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Based on elapsedRealtime, so it keeps counting through deep sleep and ignores wall-clock
     * changes; 0 means no timer.
     */
    public long sleepTimerDeadline;
    public long lastStateUpdate;
    public MediaSession session;
    private final PlaybackTicker ticker = new PlaybackTicker(this);

    @Override
    public void onCreate() {
        super.onCreate();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();
        // Passing true to setAudioAttributes lets the player manage audio focus; becoming-noisy
        // handling pauses playback when output falls back to the speaker, as when headphones are
        // unplugged.
        player = new ExoPlayer.Builder(this).setAudioAttributes(attributes, true).setHandleAudioBecomingNoisy(true).build();
        player.addListener(new PlaybackPositionListener(this));
        session = new MediaSession.Builder(this, player).setCallback(new SessionCallback()).build();
        // Posted once here; the removeCallbacks in onDestroy is what stops it.
        handler.post(ticker);
    }

    /** The application, which holds the app-wide coroutine scope and the database. */
    public CaldenoApplication getContainer() {
        return (CaldenoApplication) getApplication();
    }

    public static void setSleepTimer(AudioPlaybackService service, int minutes) {
        // The L suffix makes the product a long, e.g. 30 minutes gives now + 1,800,000 ms; 0 or
        // negative minutes store 0, which turns the timer off.
        service.sleepTimerDeadline = minutes > 0 ? SystemClock.elapsedRealtime() + minutes * 60_000L : 0L;
        // Controllers see the new deadline as soon as it is set, through the session extras.
        service.updatePlaybackState();
    }

    /** Publishes the sleep deadline to the controllers and saves the current item's position. */
    public void updatePlaybackState() {
        lastStateUpdate = SystemClock.elapsedRealtime();
        Bundle extras = new Bundle();
        extras.putLong(SLEEP_DEADLINE, sleepTimerDeadline);
        // A fresh Bundle replaces all earlier extras, so SLEEP_DEADLINE is the only key
        // controllers get from here.
        session.setSessionExtras(extras);
        MediaItem item = player.getCurrentMediaItem();
        // toLongOrNull gives null for ids that are not decimal longs, e.g. "17" gives 17 and
        // "intro" gives null, so this method saves nothing for such items.
        Long audioBookId = item != null ? StringsKt.toLongOrNull(item.mediaId) : null;
        if (audioBookId != null) {
            // The position is read now, on the calling thread; the save runs in the application's
            // scope, so it does not depend on the service staying alive.
            BuildersKt.launch(getContainer().coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new PositionSaveJob(this, audioBookId, player.getCurrentPosition(), null));
        }
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onDestroy() {
        // The ticker stops first, then the last state is published while the session and player
        // still exist, since updatePlaybackState reads both; releasing them first would hand it
        // released objects.
        handler.removeCallbacks(ticker);
        updatePlaybackState();
        session.release();
        player.release();
        super.onDestroy();
    }

    private final class SessionCallback implements MediaSession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
                    .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                            .add(new SessionCommand(SLEEP_COMMAND, Bundle.EMPTY)).build())
                    .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(MediaSession mediaSession, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
            if (SLEEP_COMMAND.equals(customCommand.customAction)) {
                // Bundle.getInt returns 0 for a missing key, so a command without "minutes" turns
                // the timer off.
                setSleepTimer(AudioPlaybackService.this, args.getInt("minutes"));
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            // Any other custom action is refused without touching any state.
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems) {
            // Media3 adds the items this future completes with, not the ones the controller
            // requested.
            return EncryptedDeviceStore.resolveMediaItems(mediaItems);
        }
    }
}
