package app.bookdetail;

import com.google.android.material.card.MaterialCardView;

import app.reader.databinding.ItemQbooksBookBinding;

import s3.e1_2;

public final class BookViewHolder extends e1_2 {
    public final BookListAdapter adapter;
    public final ItemQbooksBookBinding binding;

    public BookViewHolder(BookListAdapter adapter, ItemQbooksBookBinding binding) {
        // The binding root becomes the item view, so it must be a MaterialCardView or the cast
        // fails.
        super((MaterialCardView) binding.root);
        this.adapter = adapter;
        this.binding = binding;
    }
}
