/*
 * Keeps the status card and its two texts as final fields.
 */
package app.reader.databinding;

import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * Views of R.layout.item_qbooks_shelf_status, the loading/empty/error card of a shelf strip.
 */
public final class ItemQbooksShelfStatusBinding {
    public final MaterialCardView root;
    public final TextView statusDetail;
    public final TextView statusTitle;

    /**
     * The detail text comes before the title text, the reverse of ShelfStatusItem(title, detail),
     * so arguments must not be passed in that item's order.
     */
    public ItemQbooksShelfStatusBinding(MaterialCardView root, TextView statusDetail, TextView statusTitle) {
        this.root = root;
        this.statusDetail = statusDetail;
        this.statusTitle = statusTitle;
    }
}
