/*
 * Lets the user seek the audiobook by dragging a seek bar whose progress runs from 0 to 1000.
 * During a drag it sets the activity's isSeeking flag. On release it converts the progress to a
 * position within the media's duration, seeks the controller there, clears the flag and refreshes
 * the UI.
 */
package app.audiobook.listeners;

import android.widget.SeekBar;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;

import androidx.media3.session.MediaController;

import kotlin.ranges.RangesKt;

public final class AudioBookSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final AudioBookPlayerActivity activity;

    public AudioBookSeekBarListener(AudioBookPlayerActivity audioBookPlayerActivity) {
        this.activity = audioBookPlayerActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.isSeeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Long knownDuration;
        AudioBookPlayerActivity audioBookPlayerActivity = this.activity;
        MediaController mediaController = audioBookPlayerActivity.player;
        long durationMs = 0;
        if (mediaController != null) {
            Long duration = mediaController.getDuration();
            // A duration of zero or less, including an unknown one, counts as 0, so the seek goes
            // to position 0.
            if (!(duration.longValue() > 0)) {
                duration = null;
            }
            if (duration != null) {
                durationMs = duration.longValue();
            }
            knownDuration = durationMs;
        } else {
            knownDuration = 0L;
        }
        MediaController seekController = audioBookPlayerActivity.player;
        if (seekController != null) {
            long knownDurationMs = knownDuration.longValue();
            long safeDuration = knownDurationMs < 0 ? 0 : knownDurationMs;
            int progress = 0;
            if (seekBar != null) {
                progress = seekBar.getProgress();
            }
            // Map the 0..1000 progress onto the duration without overflowing
            seekController.seekTo((safeDuration / 1000) * RangesKt.coerceIn(progress, 0, 1000) + ((safeDuration % 1000) * RangesKt.coerceIn(progress, 0, 1000)) / 1000);
        }
        // isSeeking is cleared even when there is no controller, so the flag set in
        // onStartTrackingTouch never stays on.
        audioBookPlayerActivity.isSeeking = false;
        audioBookPlayerActivity.updateUi();
    }
}
