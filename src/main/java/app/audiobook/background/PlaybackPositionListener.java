/*
 * Listens to player events for the audio service. A change in playing state asks the service to
 * refresh its playback state. A jump that lands on a different media item saves where the previous
 * item stopped. That save runs as a PlaybackSyncJob launched in the service container's coroutine
 * scope, keyed by the book id parsed from the old item's media id.
 */
package app.audiobook.background;

import com.caldeno.app.audiobook.AudioPlaybackService;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class PlaybackPositionListener implements Player.Listener {
    public final AudioPlaybackService service;

    public PlaybackPositionListener(AudioPlaybackService audioPlaybackService) {
        this.service = audioPlaybackService;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        this.service.updatePlaybackState();
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Intrinsics.checkNotNullParameter(oldPosition, "oldPosition");
        Intrinsics.checkNotNullParameter(newPosition, "newPosition");
        MediaItem oldItem = oldPosition.mediaItem;
        String newId = null;
        String oldId = oldItem != null ? oldItem.mediaId : null;
        MediaItem newItem = newPosition.mediaItem;
        if (newItem != null) {
            newId = newItem.mediaId;
        }
        // Equal ids cover jumps within one item and the case where both ids are null. A null old
        // item leaves no position to save.
        if (Intrinsics.areEqual(oldId, newId) || oldItem == null) {
            return;
        }
        // The item that was left carries the book id; store its last position.
        String mediaId = oldItem.mediaId;
        // toLongOrNull gives null for a non-numeric id such as "abc", so that item is skipped
        // instead of throwing.
        Number number = mediaId != null ? StringsKt.toLongOrNull(mediaId) : null;
        if (number != null) {
            long bookId = number.longValue();
            AudioPlaybackService audioPlaybackService = this.service;
            // The job receives oldPosition, so positionMs is where the previous item stopped, not
            // where playback now is.
            BuildersKt.launch(audioPlaybackService.getContainer().coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PlaybackSyncJob(audioPlaybackService, bookId, oldPosition, null));
        }
    }
}
