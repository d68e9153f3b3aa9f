package app.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the generation service's "com.caldeno.app.audiobook.PROGRESS" broadcasts while the shelf is started and reloads
 * it; the reload also refreshes the creation dialog of the audiobook it shows (BookshelfFragment.creationAudioBookId).
 */
public final class AudioBookProgressReceiver extends BroadcastReceiver {
    public final BookshelfFragment fragment;

    public AudioBookProgressReceiver(BookshelfFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.fragment.binding != null) {
            this.fragment.loadBooks();
        }
    }
}
