package app.reader;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.library.model.Book;

import com.caldeno.app.ui.reader.ReaderActivity;

/** The "Read" action of the catalog's "download complete" Snackbar: opens the downloaded book in the reader. */
public final class BackgroundTask implements View.OnClickListener {
    public final Fragment fragment;
    public final Book book;
    public final int kind;

    public BackgroundTask(Fragment fragment, Book book, int kind) {
        this.fragment = fragment;
        this.book = book;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.startActivity(new Intent(this.fragment.requireContext(), ReaderActivity.class).putExtra("book_id", this.book.id));
    }
}
