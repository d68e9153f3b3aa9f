/*
 * Menu actions for one audiobook on the bookshelf, chosen by mode, each returning true to mark the
 * click handled. Regeneration looks up the source book among the fragment's loaded books. Export
 * records the audiobook id on the fragment before opening the file launcher. Deletion goes through
 * a confirmation dialog.
 */
package app.reader;

import android.view.MenuItem;

import com.caldeno.app.R;
import com.caldeno.app.audiobook.AudioBookGenerationService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Modes: 0 cancels the generation, 1 asks to create it again from the source book, 2 starts an export, and the rest
 * ask to confirm deletion.
 */
public final class BookMenuItemListener implements MenuItem.OnMenuItemClickListener {

    public final int mode;
    public final BookshelfFragment fragment;
    public final app.library.model.AudioBook book;

    public BookMenuItemListener(BookshelfFragment fragment, app.library.model.AudioBook book, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (mode) {
            case 0: {
                BookshelfFragment fragment = this.fragment;
                AudioBookGenerationService.cancel(fragment.requireContext(), book.id);
                return true;
            }
            case 1: {
                BookshelfFragment fragment = this.fragment;
                Iterator it = fragment.books.iterator();
                Object next;
                // Walks books until an id equals sourceBookId. Running out sets next to null, so a
                // source book that is no longer loaded leaves the click with no effect.
                do {
                    if (!it.hasNext()) {
                        next = null;
                        break;
                    }
                    next = it.next();
                } while (((app.library.model.Book) next).id != book.sourceBookId);
                app.library.model.Book sourceBook = (app.library.model.Book) next;
                if (sourceBook != null) {
                    fragment.confirmCreateAudioBook(sourceBook);
                }
                return true;
            }
            case 2: {
                BookshelfFragment fragment = this.fragment;
                // The id is stored first because the launcher's result arrives later in
                // LibraryCallbacks, which reads audioExportId to know which audiobook to export.
                fragment.audioExportId = this.book.id;
                androidx.activity.result.ActivityResultLauncher launcher = fragment.exportAudioBookLauncher;
                String title = this.book.title;
                // Replace characters that are not allowed in file names
                Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
                // Each of \ / : * ? " < > | becomes an underscore. For example, the title A/B: C?
                // gives A_B_ C_ and the suggested name A_B_ C_.m4a.
                String fileName = pattern.matcher(title).replaceAll("_");
                launcher.launch(fileName.concat(".m4a"));
                return true;
            }
            default: {
                BookshelfFragment fragment = this.fragment;
                // requireContext throws if the fragment is not attached when the item is clicked.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                builder.setTitle("Удалить аудиокнигу?");
                builder.setMessage("Исходная электронная книга останется в библиотеке.");
                // Confirming runs BookDialogClickListener mode 2, which deletes it in BookActionCoroutine case 0.
                builder.setPositiveButton(R.string.action_delete, new BookDialogClickListener(fragment, book, 2));
                // A null listener means Cancel only dismisses the dialog.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return true;
            }
        }
    }
}
