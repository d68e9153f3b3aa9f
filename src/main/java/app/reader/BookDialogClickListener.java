package app.reader;

import android.content.DialogInterface;

import androidx.lifecycle.l0;

import java.util.Iterator;

/**
 * Mode 0 opens the source book, mode 1 passes the audiobook id to a4.b_2.i, and any other mode
 * starts an AudioBookTask. The book menu's delete confirmation uses that last mode.
 */
public final class BookDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final LibraryFragment fragment;
    public final app.library.model.AudioBook book;

    public BookDialogClickListener(LibraryFragment fragment, app.library.model.AudioBook book, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i2) {
        switch (mode) {
            case 0: {
                LibraryFragment fragment = this.fragment;
                Iterator it = fragment.books.iterator();
                Object found = null;
                while (it.hasNext()) {
                    Object next = it.next();
                    // Matches the first loaded book whose id equals the audiobook's bookId. If
                    // that book is no longer in books, nothing opens.
                    if (((app.library.model.Book) next).id == book.bookId) {
                        found = next;
                        break;
                    }
                }
                app.library.model.Book sourceBook = (app.library.model.Book) found;
                if (sourceBook != null) {
                    fragment.openBook(sourceBook);
                }
                return;
            }
            case 1: {
                LibraryFragment fragment2 = this.fragment;
                a4.b_2.i(fragment2.M(), book.id);
                return;
            }
            default: {
                LibraryFragment fragment3 = this.fragment;
                f7.t_2.i(l0.e(fragment3), f7.a0_2.b, new AudioBookTask(fragment3, book, null, 0), 2);
                return;
            }
        }
    }
}
