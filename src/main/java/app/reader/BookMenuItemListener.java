package app.reader;

import android.view.MenuItem;

import com.caldeno.app.R;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Modes: 0 passes the id to a4.b_2.i, 1 opens the source book, 2 starts an export, and the rest
 * ask to confirm deletion.
 */
public final class BookMenuItemListener implements MenuItem.OnMenuItemClickListener {

    public final int mode;
    public final LibraryFragment fragment;
    public final app.library.model.AudioBook book;

    public BookMenuItemListener(LibraryFragment fragment, app.library.model.AudioBook book, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (mode) {
            case 0: {
                LibraryFragment fragment = this.fragment;
                a4.b_2.i(fragment.M(), book.id);
                return true;
            }
            case 1: {
                LibraryFragment fragment2 = this.fragment;
                Iterator it = fragment2.books.iterator();
                Object next;
                do {
                    if (!it.hasNext()) {
                        next = null;
                        break;
                    }
                    next = it.next();
                } while (((app.library.model.Book) next).id != book.bookId);
                app.library.model.Book sourceBook = (app.library.model.Book) next;
                if (sourceBook != null) {
                    fragment2.openBook(sourceBook);
                }
                return true;
            }
            case 2: {
                LibraryFragment fragment3 = this.fragment;
                // Must be stored before launching, because the result callback reads this id when
                // the URI arrives.
                fragment3.pendingExportAudioBookId = this.book.id;
                d1.t_2 launcher = fragment3.exportAudioBookLauncher;
                String title = this.book.title;
                // Replace characters that are not allowed in file names
                Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
                String fileName = pattern.matcher(title).replaceAll("_");
                launcher.a(fileName.concat(".m4a"));
                return true;
            }
            default: {
                LibraryFragment fragment4 = this.fragment;
                g5.b_2 b_2Var = new g5.b_2(fragment4.M());
                i.b_2 b_2Var2 = (i.b_2) b_2Var.k;
                b_2Var2.d = "Удалить аудиокнигу?";
                b_2Var2.f = "Исходная электронная книга останется в библиотеке.";
                // Confirming runs BookDialogClickListener mode 2, which starts the AudioBookTask.
                b_2Var.m(R.string.action_delete, new BookDialogClickListener(fragment4, book, 2));
                b_2Var.l();
                b_2Var.k();
                return true;
            }
        }
    }
}
