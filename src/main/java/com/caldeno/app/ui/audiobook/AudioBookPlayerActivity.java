/*
 * Shows the audiobook player screen: it binds the layout's views, wires their click and seek
 * listeners, and starts a coroutine on the lifecycle scope with the book id from the intent.
 * Playback goes through a Media3 MediaController held in player. updateUi reads position,
 * duration, speed, play state and a sleep deadline from that controller and redraws the labels,
 * the seek bar and the current chapter. ProgressUpdater runs updateUi on the main thread every 500
 * ms between onResume and onPause, and seekBy moves the position before redrawing. Both methods do
 * nothing until player is set and isAttached is true, and onDestroy releases the controller
 * connection and clears player.
 */
package com.caldeno.app.ui.audiobook;


import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import app.audiobook.background.AudioBookCoroutine2;

import com.caldeno.app.R;

import app.reader.databinding.PlayerViews;

import app.di.ApplicationProvider;

import kotlin.text.StringsKt;

import app.audiobook.listeners.AudioBookControlListener;
import app.audiobook.listeners.AudioBookSeekBarListener;
import app.audiobook.listeners.Chapter;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import androidx.viewbinding.ViewBindings;

import app.library.model.AudioBook;

import androidx.media3.session.MediaController;
import com.google.common.util.concurrent.ListenableFuture;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Apart from chapters, the seeking flag and speedIndex, it keeps no playback state; position,
 * speed and play state are read back from the controller on each refresh.
 */
public final class AudioBookPlayerActivity extends AppCompatActivity {
    /**
     * Null until onCreate finds every view; any method that reaches it earlier throws
     * UninitializedPropertyAccessException naming it.
     */
    public PlayerViews binding;
    /**
     * Null until assigned elsewhere, and set back to null in onDestroy; seekBy and updateUi do
     * nothing while it is null.
     */
    public MediaController player;
    /**
     * Released in onDestroy if present.
     */
    public ListenableFuture<MediaController> connection;

    public AudioBook audioBook;
    /**
     * Starts empty, so the chapter label shows the whole-book text until chapters are set. The
     * lookup in updateUi takes the last entry in list order that starts at or before the position,
     * so the list must be in ascending startMs order for the label to name the current chapter.
     */
    public List<Chapter> chapters = CollectionsKt.emptyList();
    /**
     * Starts false; together with a non-null player it gates seekBy and updateUi.
     */
    public boolean isAttached;
    /**
     * While true, updateUi leaves the seek bar's progress alone, so a drag in progress isn't
     * pulled back to the playback position.
     */
    public boolean isSeeking;
    /**
     * Resolved on first use rather than at construction.
     */
    public final Lazy app;
    /**
     * Bound to the main looper, so ProgressUpdater runs, and touches views, on the UI thread.
     */
    public final Handler handler;
    public final ProgressUpdater progressUpdater;

    /**
     * Starts at 1, the index of 1.0f in SPEEDS.
     */
    public int speedIndex;
    public static final float[] SPEEDS = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    public AudioBookPlayerActivity() {
        ApplicationProvider applicationProvider = new ApplicationProvider(
                this,
                1
        );
        this.app = LazyKt.lazy(applicationProvider);
        this.handler = new Handler(Looper.getMainLooper());
        this.speedIndex = 1;
        this.progressUpdater = new ProgressUpdater(4, this);
    }



    /**
     * Formats a millisecond span as H:MM:SS when it is at least an hour, otherwise as MM:SS. For
     * example, 3,725,000 ms is 3725 s, which gives 1 h with 125 s left, that is 2 min and 5 s, so
     * "1:02:05"; 65,000 ms gives "01:05".
     */
    public static String formatDuration(long millis) {
        long totalSeconds = millis / 1000;
        // A negative span shows as 00:00 rather than with minus signs in the fields; updateUi
        // relies on this when the position passes the duration.
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        long secondsPerHour = 3600;
        long hours = totalSeconds / secondsPerHour;
        long hourRemainder = totalSeconds % secondsPerHour;
        long secondsPerMinute = 60;
        long minutes = hourRemainder / secondsPerMinute;
        // Taking the total modulo 60 gives the same seconds as taking the hour remainder modulo
        // 60.
        long seconds = totalSeconds % secondsPerMinute;
        String longFormat = "%d:%02d:%02d";
        String shortFormat = "%02d:%02d";
        // Only minutes and seconds are zero-padded; hours are printed as they are.
        if (hours > 0) {
            String format = longFormat;
            Object[] args = new Object[3];
            args[0] = Long.valueOf(hours);
            args[1] = Long.valueOf(minutes);
            args[2] = Long.valueOf(seconds);
            Object[] argsCopy = Arrays.copyOf(args, 3);
            String formatted = String.format(format, argsCopy);
            return formatted;
        } else {
            String format = shortFormat;
            Object[] args = new Object[2];
            args[0] = Long.valueOf(minutes);
            args[1] = Long.valueOf(seconds);
            Object[] argsCopy = Arrays.copyOf(args, 2);
            String formatted = String.format(format, argsCopy);
            return formatted;
        }
    }

    /**
     * Shows a speed without needless digits. Whole values print as integers, so 2.0f gives "2".
     * Other values use two decimals and then lose trailing zeros and any trailing point: 1.5f
     * gives "1.50" and then "1.5", while 0.75f stays "0.75".
     */
    public static String formatSpeed(float speed) {
        if (speed % 1.0f == 0.0f) {
            return String.valueOf((int) speed);
        }
        String format = "%.2f";
        // Locale.US fixes the decimal separator as '.', the character the final trim removes.
        Locale locale = Locale.US;
        Object[] args = new Object[1];
        args[0] = Float.valueOf(speed);
        Object[] argsCopy = Arrays.copyOf(args, args.length);

        String formatted = String.format(locale, format, argsCopy);

        // Drop trailing zeros, then a trailing decimal point.
        String trimmed = StringsKt.trimEnd(formatted, new char[]{'0'});
        return StringsKt.trimEnd(trimmed, new char[]{'.'});
    }

    /**
     * Binds each required view by id and fails fast if any is missing. It then sets accessibility
     * descriptions, attaches the listeners and reads the book id.
     */
    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View root = getLayoutInflater().inflate(R.layout.activity_audio_book_player, null, false);
        // id is updated before each lookup, so when a lookup returns null, the exception at the
        // end names exactly the view that was missing.
        int id = R.id.player_author;
        TextView playerAuthor = (TextView) ViewBindings.findChildViewById(root, R.id.player_author);
        if (playerAuthor != null) {
            id = R.id.player_back_button;
            ImageButton playerBackButton = (ImageButton) ViewBindings.findChildViewById(root, R.id.player_back_button);
            if (playerBackButton != null) {
                id = R.id.player_chapter;
                TextView playerChapter = (TextView) ViewBindings.findChildViewById(root, R.id.player_chapter);
                if (playerChapter != null) {
                    id = R.id.player_cover;
                    ImageView playerCover = (ImageView) ViewBindings.findChildViewById(root, R.id.player_cover);
                    if (playerCover != null) {
                        id = R.id.player_elapsed;
                        TextView playerElapsed = (TextView) ViewBindings.findChildViewById(root, R.id.player_elapsed);
                        if (playerElapsed != null) {
                            id = R.id.player_forward_button;
                            TextView playerForwardButton = (TextView) ViewBindings.findChildViewById(root, R.id.player_forward_button);
                            if (playerForwardButton != null) {
                                id = R.id.player_more_button;
                                TextView playerMoreButton = (TextView) ViewBindings.findChildViewById(root, R.id.player_more_button);
                                if (playerMoreButton != null) {
                                    id = R.id.player_play_button;
                                    TextView playerPlayButton = (TextView) ViewBindings.findChildViewById(root, R.id.player_play_button);
                                    if (playerPlayButton != null) {
                                        id = R.id.player_read_button;
                                        Button playerReadButton = (Button) ViewBindings.findChildViewById(root, R.id.player_read_button);
                                        if (playerReadButton != null) {
                                            id = R.id.player_remaining;
                                            TextView playerRemaining = (TextView) ViewBindings.findChildViewById(root, R.id.player_remaining);
                                            if (playerRemaining != null) {
                                                id = R.id.player_remaining_summary;
                                                TextView playerRemainingSummary = (TextView) ViewBindings.findChildViewById(root, R.id.player_remaining_summary);
                                                if (playerRemainingSummary != null) {
                                                    id = R.id.player_rewind_button;
                                                    TextView playerRewindButton = (TextView) ViewBindings.findChildViewById(root, R.id.player_rewind_button);
                                                    if (playerRewindButton != null) {
                                                        id = R.id.player_seek_bar;
                                                        SeekBar playerSeekBar = (SeekBar) ViewBindings.findChildViewById(root, R.id.player_seek_bar);
                                                        if (playerSeekBar != null) {
                                                            id = R.id.player_sleep_button;
                                                            TextView playerSleepButton = (TextView) ViewBindings.findChildViewById(root, R.id.player_sleep_button);
                                                            if (playerSleepButton != null) {
                                                                id = R.id.player_speed_button;
                                                                TextView playerSpeedButton = (TextView) ViewBindings.findChildViewById(root, R.id.player_speed_button);
                                                                if (playerSpeedButton != null) {
                                                                    id = R.id.player_title;
                                                                    TextView playerTitle = (TextView) ViewBindings.findChildViewById(root, R.id.player_title);
                                                                    if (playerTitle != null) {
                                                                        // Reached only when all sixteen child views were
                                                                        // found; the root is cast to ScrollView, the type
                                                                        // the binding takes.
                                                                        this.binding = new PlayerViews((ScrollView) root, playerAuthor, playerBackButton, playerChapter, playerCover, playerElapsed, playerForwardButton, playerMoreButton, playerPlayButton, playerReadButton, playerRemaining, playerRemainingSummary, playerRewindButton, playerSeekBar, playerSleepButton, playerSpeedButton, playerTitle);
                                                                        setContentView(root);
                                                                        PlayerViews playerViews2 = this.binding;
                                                                        if (playerViews2 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        // Content descriptions set once here; updateUi
                                                                        // replaces the play and sleep descriptions on every
                                                                        // refresh to match the current state.
                                                                        playerViews2.playerMoreButton.setContentDescription("Действия с аудиокнигой");
                                                                        PlayerViews playerViews3 = this.binding;
                                                                        if (playerViews3 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }

                                                                        playerViews3.playerRewindButton.setContentDescription("Назад на 15 секунд");
                                                                        PlayerViews playerViews4 = this.binding;
                                                                        if (playerViews4 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        playerViews4.playerForwardButton.setContentDescription("Вперёд на 30 секунд");


                                                                        PlayerViews binding4 = this.binding;
                                                                        if (binding4 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding4.playerPlayButton.setContentDescription("Воспроизвести");
                                                                        PlayerViews binding5 = this.binding;
                                                                        if (binding5 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding5.playerSleepButton.setContentDescription("Установить таймер сна");

                                                                        PlayerViews binding6 = this.binding;
                                                                        if (binding6 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        // Each AudioBookControlListener receives this
                                                                        // activity and a distinct int from 0 to 7, one per
                                                                        // control.
                                                                        binding6.playerBackButton.setOnClickListener(new AudioBookControlListener(this, 0));


                                                                        PlayerViews binding7 = this.binding;
                                                                        if (binding7 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding7.playerPlayButton.setOnClickListener(new AudioBookControlListener(this, 1));



                                                                        PlayerViews binding8 = this.binding;
                                                                        if (binding8 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding8.playerRewindButton.setOnClickListener(new AudioBookControlListener(this, 2));
                                                                        PlayerViews binding9 = this.binding;
                                                                        if (binding9 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }

                                                                        binding9.playerForwardButton.setOnClickListener(new AudioBookControlListener(this, 3));


                                                                        PlayerViews binding10 = this.binding;
                                                                        if (binding10 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding10.playerSpeedButton.setOnClickListener(new AudioBookControlListener(this, 4));
                                                                        PlayerViews binding11 = this.binding;
                                                                        if (binding11 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding11.playerSleepButton.setOnClickListener(new AudioBookControlListener(this, 5));
                                                                        PlayerViews binding12 = this.binding;
                                                                        if (binding12 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding12.playerReadButton.setOnClickListener(new AudioBookControlListener(this, 6));
                                                                        PlayerViews binding13 = this.binding;
                                                                        if (binding13 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        binding13.playerMoreButton.setOnClickListener(new AudioBookControlListener(this, 7));
                                                                        PlayerViews binding14 = this.binding;
                                                                        if (binding14 == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        // Seek bar changes go to a separate listener, which
                                                                        // also receives this activity.
                                                                        binding14.playerSeekBar.setOnSeekBarChangeListener(new AudioBookSeekBarListener(this));
                                                                        // A missing extra reads as 0, so an absent id and a
                                                                        // non-positive id both close the screen before
                                                                        // anything loads.
                                                                        long audioBookId = getIntent().getLongExtra("audio_book_id", 0);
                                                                        if (audioBookId <= 0) {
                                                                            finish();
                                                                            return;
                                                                        }
                                                                        // The coroutine runs on the lifecycle scope, so it
                                                                        // is cancelled when the activity is destroyed; it
                                                                        // receives this activity and the book id.
                                                                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AudioBookCoroutine2(this, audioBookId, 1));
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed lookup. id still holds that view's resource id, and
        // getResourceName turns it into a readable name for the exception.
        String resourceName = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroy() {
        // A null token removes every pending callback and message, including a queued
        // ProgressUpdater, so nothing touches the views after destruction.
        this.handler.removeCallbacksAndMessages(null);
        ListenableFuture<MediaController> componentConnection = this.connection;
        if (componentConnection != null) {
            // Releases the controller future, which also releases the controller if it has
            // connected.
            MediaController.releaseFuture(componentConnection);
        }
        // Clearing player turns any late call to seekBy or updateUi into a no-op.
        this.player = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Stops the refresh loop while the screen is not in the foreground; onResume starts it
        // again.
        this.handler.removeCallbacks(this.progressUpdater);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Posted immediately, so the screen refreshes as soon as it returns and then every 500 ms.
        this.handler.post(this.progressUpdater);
    }

    /**
     * Moves playback by offsetMs, where a negative value rewinds, then redraws. At 10,000 ms with
     * an offset of -15,000, the target is -5,000 and is raised to 0. At 95,000 ms in a 100,000 ms
     * track with +30,000, the target is capped at 100,000.
     */
    public final void seekBy(int offsetMs) {
        MediaController controller = this.player;
        if (controller != null) {
            // Ignored until isAttached is set, even when a controller exists.
            if (!this.isAttached) {
                return;
            }
            // Position and duration are read from the controller at the moment of the seek.
            long position = controller.getCurrentPosition();
            long target = position + ((long) offsetMs);
            long duration = controller.getDuration();
            // An unknown duration (negative) caps nothing; the target never goes below the start.
            controller.seekTo(RangesKt.coerceAtLeast(duration < 0 ? target : RangesKt.coerceAtMost(target, duration), 0L));
            // Redraws at once rather than waiting for the next 500 ms tick.
            updateUi();
        }
    }

    /**
     * Redraws every state-dependent view from the controller; it does nothing while player is null
     * or isAttached is false.
     */
    public final void updateUi() {


        MediaController controller = this.player;
        if (controller != null) {
            if (!this.isAttached) {
                return;
            }


            // Read on every refresh, so a timer that is set or cancelled in the session shows up
            // within one tick.
            Bundle bundle = controller.getSessionExtras();
            // The deadline comes from the session extras on the elapsedRealtime clock, which is
            // why it is compared with SystemClock.elapsedRealtime rather than wall time; a missing
            // key reads as 0.
            long deadline = bundle.getLong("sleep.deadline.elapsed");
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long sleepRemaining = deadline - elapsedRealtime;
            // Zero means no timer, and a deadline that has already passed also counts as no timer.
            if (deadline == 0 || sleepRemaining < 0) {
                sleepRemaining = 0;
            }


            PlayerViews binding2 = this.binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }

            final String sleepLabel;
            // Minutes are rounded up by adding 59,999 before dividing. 61,000 ms gives 120,999 /
            // 60,000 = 2, and 1 ms still gives 1, so a running timer never shows 0.
            sleepLabel =  sleepRemaining == 0 ? "◴" : ((59999 + sleepRemaining) / 60000) + "м";

            binding2.playerSleepButton.setText(sleepLabel);
            PlayerViews binding3 = this.binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            final String sleepDescription;
            // The description gives the exact time left through formatDuration; for example,
            // 61,000 ms reads 01:01.
            sleepDescription = sleepRemaining == 0 ? "Установить таймер сна" : "Таймер сна: " + formatDuration(sleepRemaining);
            binding3.playerSleepButton.setContentDescription(sleepDescription);
            PlayerViews binding4 = this.binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }


            final String playGlyph;
            // The glyph and the label below both follow isPlaying(), so they always change together.
            playGlyph = controller.isPlaying() ? "\u2161" : "▶";
            binding4.playerPlayButton.setText(playGlyph);
            PlayerViews binding5 = this.binding;
            if (binding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            final String playDescription = controller.isPlaying() ? "Пауза" : "Воспроизвести";
            binding5.playerPlayButton.setContentDescription(playDescription);
            PlayerViews binding6 = this.binding;
            if (binding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // A speed of 1.25f shows "1.25x", and 2.0f shows "2x".
            final String speedLabel = formatSpeed(controller.getPlaybackParameters().speed) + "x";
            binding6.playerSpeedButton.setText(speedLabel);
            PlayerViews binding7 = this.binding;
            if (binding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }




            final String speedDescription;
            speedDescription = "Скорость воспроизведения " + formatSpeed(controller.getPlaybackParameters().speed);
            binding7.playerSpeedButton.setContentDescription(speedDescription);

            long position = controller.getCurrentPosition();
            // A negative position from the controller is shown as 0.
            if (position < 0) {
                position = 0;
            }
            long duration = controller.getDuration();
            // Any duration below 1, including an unknown negative one, becomes 1, so the seek bar
            // division below never divides by zero.
            if (1 > duration) {
                duration = 1;
            }
            // Progress is the position's share of the duration, scaled to 0..1000 and clamped.
            // 90,000 ms of 360,000 ms gives 0.25 × 1000 = 250.
            if (!this.isSeeking) {
                PlayerViews binding8 = this.binding;
                if (binding8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Seek bar runs from 0 to 1000.
                binding8.playerSeekBar.setProgress(duration > 0 ? RangesKt.coerceIn((int) ((((double) RangesKt.coerceAtMost(position, duration)) / ((double) duration)) * 1000), 0, 1000) : 0);
            }


            PlayerViews binding9 = this.binding;
            if (binding9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding9.playerElapsed.setText(formatDuration(position));
            PlayerViews binding10 = this.binding;
            if (binding10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }


            // Remaining time is the duration minus the position. If the position exceeds the
            // duration, the difference is negative and formatDuration shows it as 00:00.
            binding10.playerRemaining.setText("-" + formatDuration(duration - position));
            // Whole minutes left, truncated and never negative.
            long remainingMinutes = (duration - position < 0 ? 0 : duration - position) / 60000;
            PlayerViews binding11 = this.binding;
            if (binding11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }

            // Hours appear only when at least 60 minutes remain. 5,000,000 ms is 83 min, which
            // gives "1 ч 23" before the suffix, while 45 min gives just "45".
            binding11.playerRemainingSummary.setText((remainingMinutes / 60 > 0 ? (remainingMinutes / 60) + " ч " + remainingMinutes % 60 : String.valueOf(remainingMinutes % 60)) + " мин до конца книги");

            PlayerViews binding12 = this.binding;
            if (binding12 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }

            TextView textView = binding12.playerChapter;
            List list = this.chapters;

            // Last chapter that starts at or before the current position.
            Object match;
            // Walks the list from its end towards the front and stops at the first chapter that
            // starts at or before the position. With an empty list, or a position before every
            // chapter, match stays null.
            ListIterator listIterator = list.listIterator(list.size());
            while (true) {
                if (!listIterator.hasPrevious()) {
                    match = null;
                    break;
                }
                match = listIterator.previous();
                if (((Chapter) match).startMs <= position) {
                    break;
                }
            }
            Chapter chapter = (Chapter) match;
            // When no chapter matches, a fixed whole-book label is shown.
            textView.setText(chapter != null ? chapter.title : "Вся книга");
        }
    }

    /**
     * Refreshes the screen from the controller and posts itself again every 500 ms while the screen is
     * resumed (posted in onResume, removed in onPause).
     */
    public static final class ProgressUpdater implements Runnable {
        public final int kind;
        public final AudioBookPlayerActivity activity;

        public ProgressUpdater(int kind, AudioBookPlayerActivity activity) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.updateUi();
            // Reposts itself after each refresh, so the loop runs until onPause or onDestroy
            // removes it; the first run comes from the post in onResume.
            activity.handler.postDelayed(this, 500L);
        }
    }
}
