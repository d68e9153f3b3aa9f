package app.update;

import android.view.View;

/**
 * Binding of one card row: its root view, the card that MaterialCardHolder holds.
 */
public final class TimedContentIndex {
    public final View source;

    public TimedContentIndex(View source) {
        this.source = source;
    }
}
