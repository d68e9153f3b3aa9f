/*
 * Holds one list item whose root view is the binding's source, cast to MaterialCardView, so a
 * source of any other type throws ClassCastException; the adapter and binding are kept in final
 * fields.
 */
package app.reader2;

import com.google.android.material.card.MaterialCardView;

import app.reader.ItemListAdapter;
import app.update.TimedContentIndex;
import androidx.recyclerview.widget.RecyclerView;

public final class MaterialCardHolder extends RecyclerView.ViewHolder {
    public final ItemListAdapter callbacks;
    public final TimedContentIndex binding;

    public MaterialCardHolder(ItemListAdapter itemListAdapter, TimedContentIndex timedContentIndex) {
        super((MaterialCardView) timedContentIndex.source);
        this.callbacks = itemListAdapter;
        this.binding = timedContentIndex;
    }
}
