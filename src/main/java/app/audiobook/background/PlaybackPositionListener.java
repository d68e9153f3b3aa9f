package app.audiobook.background;

import com.caldeno.app.audiobook.AudioPlaybackService;

import j1.j0_2;
import j1.y0_2;
import j1.z0_2;

/**
 * Refreshes the playback state on play or pause, and saves the position of the item that was left
 * on an item change.
 */
public final class PlaybackPositionListener implements y0_2 {
    public final AudioPlaybackService service;

    public PlaybackPositionListener(AudioPlaybackService audioPlaybackService) {
        this.service = audioPlaybackService;
    }

    @Override
    public final void T(boolean isPlaying) {
        this.service.updatePlaybackState();
    }

    @Override
    public final void i(int reason, z0_2 oldPosition, z0_2 newPosition) {
        w6.g_2.e(oldPosition, "oldPosition");
        w6.g_2.e(newPosition, "newPosition");
        j0_2 oldItem = oldPosition.c;
        String newId = null;
        String oldId = oldItem != null ? oldItem.a : null;
        j0_2 newItem = newPosition.c;
        if (newItem != null) {
            newId = newItem.a;
        }
        // Nothing is saved when both items share an id, including when both ids are null, or when
        // there was no previous item.
        if (w6.g_2.a(oldId, newId) || oldItem == null) {
            return;
        }
        // The item that was left carries the book id; store its last position.
        String mediaId = oldItem.a;
        // A media id that yields no number is skipped, so only items keyed by a book id get saved.
        Number number = mediaId != null ? e7.n_2.s0(mediaId) : null;
        if (number != null) {
            long bookId = number.longValue();
            AudioPlaybackService audioPlaybackService = this.service;
            // The old position is passed, so the place where the old item was left is saved, not
            // the new item's start.
            f7.t_2.i(audioPlaybackService.getContainer().scope, null, new PlaybackSyncJob(audioPlaybackService, bookId, oldPosition, null), 3);
        }
    }
}
