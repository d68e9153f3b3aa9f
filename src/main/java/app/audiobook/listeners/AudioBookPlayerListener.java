package app.audiobook.listeners;

import android.widget.Toast;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;

import j1.a1_2;
import j1.t0_2;
import j1.x0_2;
import j1.y0_2;

import w6.g_2;

/**
 * On player events, recomputes the attached flag and refreshes the UI. Playback errors show a long
 * toast.
 */
public final class AudioBookPlayerListener implements y0_2 {
    public final AudioBookPlayerActivity activity;

    public AudioBookPlayerListener(AudioBookPlayerActivity audioBookPlayerActivity) {
        this.activity = audioBookPlayerActivity;
    }

    @Override
    public final void h(a1_2 player, x0_2 events) {
        g_2.e(player, "player");
        // Playback controls work once the media reports a positive duration
        this.activity.isAttached = player.getDuration() > 0;
        this.activity.updateUi();
    }

    @Override
    public final void o(t0_2 error) {
        g_2.e(error, "error");
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, "Не удалось воспроизвести аудиокнигу", 1).show();
    }
}
