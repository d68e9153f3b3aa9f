/*
 * Periodic task for the audio service that reposts itself on the service handler 500 ms after each
 * pass. Each pass pauses playback and resets the timer once its deadline has passed. It also
 * refreshes the playback state when at least 5000 ms have gone by since the service's last state
 * update.
 */
package app.audiobook.background;

import android.os.SystemClock;

import com.caldeno.app.audiobook.AudioPlaybackService;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackTicker implements Runnable {
    public final AudioPlaybackService service;

    public PlaybackTicker(AudioPlaybackService audioPlaybackService) {
        this.service = audioPlaybackService;
    }

    @Override
    public final void run() {
        AudioPlaybackService audioPlaybackService = this.service;
        // Deadline reached: act on the player and reset the timer.
        if (audioPlaybackService.sleepTimerDeadline > 0 && SystemClock.elapsedRealtime() >= audioPlaybackService.sleepTimerDeadline) {
            ExoPlayer audioPlayer = audioPlaybackService.player;
            // player is a late-initialized property, so reading it before it is set throws instead
            // of pausing.
            if (audioPlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                throw null;
            }
            audioPlayer.pause();
            AudioPlaybackService.setSleepTimer(audioPlaybackService, 0);
        }
        if (SystemClock.elapsedRealtime() - audioPlaybackService.lastStateUpdate >= 5000) {
            audioPlaybackService.updatePlaybackState();
        }
        // Reposting at the end keeps the loop alive even when neither branch ran. Without it, both
        // checks stop after one pass.
        audioPlaybackService.handler.postDelayed(this, 500L);
    }
}
