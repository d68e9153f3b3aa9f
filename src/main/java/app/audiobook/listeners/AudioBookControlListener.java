/*
 * Routes clicks on the audiobook player screen to one of eight behaviours, chosen by the action
 * code given to the constructor: close, play or pause, skip back, skip forward, cycle speed, open
 * the sleep-timer dialog, open the matching e-book, or show an overflow popup menu. Every branch
 * reads or updates state kept on AudioBookPlayerActivity, such as its MediaController, view
 * binding, isAttached flag and speedIndex, so the activity must have set these up first. Follow-up
 * clicks from the timer dialog go to AudioBookDialogListener, and those from the popup menu go to
 * AudioBookMenuListener.
 */
package app.audiobook.listeners;

import androidx.appcompat.widget.PopupMenu;

import android.content.Intent;
import android.view.View;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;
import com.caldeno.app.ui.reader.ReaderActivity;

import android.view.Menu;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;

import androidx.media3.session.MediaController;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.library.model.AudioBook;
import app.reader.databinding.PlayerViews;

import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;

public final class AudioBookControlListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: values 0 to 6 map to fixed controls, and any other value
     * opens the overflow menu.
     */
    public final int action;
    public final AudioBookPlayerActivity activity;

    public AudioBookControlListener(AudioBookPlayerActivity audioBookPlayerActivity, int action) {
        this.action = action;
        this.activity = audioBookPlayerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                AudioBookPlayerActivity audioBookPlayerActivity = this.activity;
                audioBookPlayerActivity.finish();
                return;
            case 1:
                AudioBookPlayerActivity playbackActivity = this.activity;
                MediaController mediaController = playbackActivity.player;
                // Nothing happens until a controller exists and isAttached is true, which
                // AudioBookPlayerListener sets only once the media reports a positive duration.
                if (mediaController == null || !playbackActivity.isAttached) {
                    return;
                }
                // If playing, pause. Otherwise resume, first rewinding to 0 when playback has
                // ended, so play starts over.
                if (mediaController.isPlaying()) {
                    // Pause only while the controller is connected
                    if (!mediaController.isConnected()) {
                        Log.w("MediaController", "The controller is not connected. Ignoring pause().");
                    } else {
                        mediaController.pause();
                    }
                } else {
                    if (mediaController.getPlaybackState() == Player.STATE_ENDED) {
                        mediaController.seekTo(0L);
                    }
                    mediaController.play();
                }
                PlayerViews binding = playbackActivity.binding;
                if (binding != null) {
                    // isPlaying is read again after the pause or play command, so the button shows
                    // Ⅱ or ▶ according to what the controller reports at that moment.
                    binding.playerPlayButton.setText(mediaController.isPlaying() ? "Ⅱ" : "▶");
                    return;
                } else {
                    // throwUninitializedPropertyAccessException always throws, so the throw null
                    // after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            case 2:
                AudioBookPlayerActivity rewindActivity = this.activity;
                // The two skip steps differ in size: 15000 backward here and 30000 forward below,
                // both passed to seekBy as signed offsets.
                rewindActivity.seekBy(-15000);
                return;
            case 3:
                AudioBookPlayerActivity forwardActivity = this.activity;
                forwardActivity.seekBy(30000);
                return;
            case 4:
                AudioBookPlayerActivity speedActivity = this.activity;
                // Cycle through the five playback speeds
                int nextSpeedIndex = speedActivity.speedIndex + 1;
                // Example: with speedIndex 4, 4 + 1 = 5 and 5 % 5 = 0, so the speed wraps to
                // SPEEDS[0]; this means SPEEDS needs at least five entries.
                speedActivity.speedIndex = nextSpeedIndex % 5;
                float speed = AudioBookPlayerActivity.SPEEDS[speedActivity.speedIndex];
                PlayerViews speedBinding = speedActivity.binding;
                if (speedBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The label changes even when isAttached is false, so the chosen speed is shown
                // but is only applied to the controller once playback is attached.
                speedBinding.playerSpeedButton.setText(AudioBookPlayerActivity.formatSpeed(speed) + "x");
                if (speedActivity.isAttached) {
                    try {
                        MediaController speedController = speedActivity.player;
                        if (speedController != null) {
                            speedController.setPlaybackSpeed(speed);
                        }
                        return;
                    } catch (Throwable error) {
                        ResultKt.createFailure(error);
                        return;
                    }
                }
                return;
            case 5:
                AudioBookPlayerActivity timerActivity = this.activity;
                // Labels and minute values are paired by index, because the dialog listener reads
                // timerMinutes[which]; both arrays must keep the same length and order, with the
                // first entry meaning 0 minutes.
                String[] timerLabels = new String[]{"Выключен", "15 минут", "30 минут", "45 минут", "60 минут"};
                int[] timerMinutes = {0, 15, 30, 45, 60};
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(timerActivity);
                dialogBuilder.setTitle("Таймер сна");
                CharSequence[] timerItems = timerLabels;
                // Kind 0 selects the sleep-timer branch of AudioBookDialogListener.
                AudioBookDialogListener audioBookDialogListener = new AudioBookDialogListener(timerActivity, timerMinutes, 0);
                dialogBuilder.setItems(timerItems, audioBookDialogListener);
                dialogBuilder.show();
                return;
            case 6:
                AudioBookPlayerActivity context = this.activity;
                AudioBook audioBook = context.audioBook;
                // With no audiobook loaded, the click does nothing; otherwise the reader receives
                // sourceBookId under the book_id extra.
                if (audioBook != null) {
                    context.startActivity(new Intent(context, ReaderActivity.class).putExtra("book_id", audioBook.sourceBookId));
                    return;
                }
                return;
            default:
                AudioBookPlayerActivity menuActivity = this.activity;
                PopupMenu popupMenu = new PopupMenu(menuActivity, view);
                Menu menu = popupMenu.getMenu();
                // Both items use id 0, so they are told apart only by the mode given to each
                // AudioBookMenuListener: 0 restarts playback and 1 opens the e-book.
                menu.add(0, 0, 0, "Начать сначала").setOnMenuItemClickListener(new AudioBookMenuListener(menuActivity, 0));
                menu.add(0, 0, 0, "Открыть электронную книгу").setOnMenuItemClickListener(new AudioBookMenuListener(menuActivity, 1));
                popupMenu.show();
                return;
        }
    }
}
