/*
 * Turns the chosen item of a book card's popup menu into the shelf fragment's action for the one
 * book this listener was built with, then reports whether the item was handled.
 */
package app.reader;

import android.content.Intent;
import android.view.MenuItem;

import com.caldeno.app.R;
import com.caldeno.app.ui.reader.ReaderActivity;

import app.library.model.Book;
import app.share.BookSharer;

/**
 * Items of R.menu.book_actions_menu, the "…" menu of a book card: read, create an audiobook, share the file, delete.
 */
public final class BookMenuClickListener implements android.widget.PopupMenu.OnMenuItemClickListener {
    public final BookshelfFragment fragment;
    public final Book book;
    public final int mode;

    public BookMenuClickListener(BookshelfFragment fragment, Book book, int mode) {
        this.fragment = fragment;
        this.book = book;
        this.mode = mode;
    }

    /**
     * Only reading starts an activity here; audiobook creation and deletion go to the fragment's
     * confirm methods, so nothing changes until the user agrees there.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_open_book) {
            this.fragment.startActivity(new Intent(this.fragment.requireContext(), ReaderActivity.class).putExtra("book_id", this.book.id));
        } else if (id == R.id.action_create_audiobook) {
            this.fragment.confirmCreateAudioBook(this.book);
        } else if (id == R.id.action_share_book) {
            // A sharing failure is caught and shown as the dialog_share_book_failed text, filled
            // in by BookshelfFragment.errorMessage, instead of leaving the click handler.
            try {
                BookSharer.shareBookFile(this.fragment.requireContext(), this.book);
            } catch (Exception e) {
                this.fragment.showErrorDialog(this.fragment.getString(R.string.dialog_share_book_failed, BookshelfFragment.errorMessage(e)));
            }
        } else if (id == R.id.action_delete_book) {
            this.fragment.confirmDeleteBook(this.book);
        } else {
            // An item id this menu does not know is reported as not handled.
            return false;
        }
        return true;
    }
}
