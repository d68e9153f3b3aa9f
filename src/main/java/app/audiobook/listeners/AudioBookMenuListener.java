/*
 * Handles the two items of the player's overflow menu, chosen by mode. Mode 0 seeks to the start
 * and refreshes the UI; any other mode clicks the player's read button. Both return true to mark
 * the item as handled.
 */
package app.audiobook.listeners;

import android.view.MenuItem;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;

import app.reader.databinding.PlayerViews;

import androidx.media3.session.MediaController;

import kotlin.jvm.internal.Intrinsics;

public final class AudioBookMenuListener implements MenuItem.OnMenuItemClickListener {
    public final int mode;
    public final AudioBookPlayerActivity activity;

    public AudioBookMenuListener(AudioBookPlayerActivity audioBookPlayerActivity, int mode) {
        this.mode = mode;
        this.activity = audioBookPlayerActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.mode) {
            case 0:
                AudioBookPlayerActivity audioBookPlayerActivity = this.activity;
                // A null menu item throws here, before any player state is touched.
                Intrinsics.checkNotNullParameter(menuItem, "it");
                MediaController mediaController = audioBookPlayerActivity.player;
                if (mediaController != null) {
                    mediaController.seekTo(0L);
                }
                // updateUi runs even when there is no controller, so the screen is refreshed in
                // both cases.
                audioBookPlayerActivity.updateUi();
                return true;
            default:
                AudioBookPlayerActivity playerActivity = this.activity;
                Intrinsics.checkNotNullParameter(menuItem, "it");
                PlayerViews binding = playerActivity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // performClick runs whatever click handler the read button has, so this menu item
                // behaves exactly like that button.
                binding.playerReadButton.performClick();
                return true;
        }
    }
}
