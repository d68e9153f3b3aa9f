package app.bookdetail;

import android.view.View;

import app.library.model.QBooksBook;

public final class DownloadClickListener implements View.OnClickListener {
    public final BookListAdapter adapter;
    public final int kind;
    public final QBooksBook book;

    public DownloadClickListener(BookListAdapter adapter, QBooksBook book, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.book = book;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 is set on the card and opens the book's details. Other kinds are set on the
        // button and start the download.
        switch (kind) {
            default:
                adapter.downloadBookAction.invoke(book);
                break;
            case 0:
                adapter.openDetailsAction.invoke(book);
                break;
        }
    }
}
