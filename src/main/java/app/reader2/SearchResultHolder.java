/*
 * View holder that keeps a card's view binding and its owning ItemListAdapter. The binding's root
 * card is given to RecyclerView as the item view.
 */
package app.reader2;

import com.google.android.material.card.MaterialCardView;

import app.reader.ItemListAdapter;
import databinding.BookmarkBinding;
import androidx.recyclerview.widget.RecyclerView;

public final class SearchResultHolder extends RecyclerView.ViewHolder {

    public final ItemListAdapter adapter;
    public final BookmarkBinding binding;

    public SearchResultHolder(ItemListAdapter adapter, BookmarkBinding binding) {
        super((MaterialCardView) binding.root);
        this.adapter = adapter;
        this.binding = binding;
    }

}
