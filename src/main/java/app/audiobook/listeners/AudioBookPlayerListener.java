/*
 * Keeps the audiobook player screen in step with the media player. After each batch of player
 * events it recomputes the activity's isAttached flag and refreshes the UI, and it shows a long
 * toast when playback fails.
 */
package app.audiobook.listeners;

import android.widget.Toast;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import kotlin.jvm.internal.Intrinsics;

public final class AudioBookPlayerListener implements Player.Listener {
    public final AudioBookPlayerActivity activity;

    public AudioBookPlayerListener(AudioBookPlayerActivity audioBookPlayerActivity) {
        this.activity = audioBookPlayerActivity;
    }

    @Override
    public final void onEvents(Player player, Player.Events events) {
        Intrinsics.checkNotNullParameter(player, "player");
        // Playback controls work once the media reports a positive duration
        this.activity.isAttached = player.getDuration() > 0;
        this.activity.updateUi();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // Only a toast is shown; the error is neither stored nor rethrown.
        Toast.makeText(this.activity, "Не удалось воспроизвести аудиокнигу", Toast.LENGTH_LONG).show();
    }
}
