/*
 * Holds one book card's view binding and the adapter that created it, so bind code and click
 * listeners can reach the adapter's progress map and action handlers.
 */
package app.bookdetail;

import com.google.android.material.card.MaterialCardView;

import app.reader.databinding.ItemQbooksBookBinding;

import androidx.recyclerview.widget.RecyclerView;

public final class BookViewHolder extends RecyclerView.ViewHolder {
    public final BookListAdapter adapter;
    public final ItemQbooksBookBinding binding;

    public BookViewHolder(BookListAdapter adapter, ItemQbooksBookBinding binding) {
        super((MaterialCardView) binding.root);
        this.adapter = adapter;
        this.binding = binding;
    }
}
