package app.reader;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;
import com.caldeno.app.audiobook.AudioBookGenerationService;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.Iterator;

/**
 * Mode 0 asks to create the audiobook again from its source book, mode 1 cancels its creation, and any other mode
 * deletes the audiobook (BookActionCoroutine case 0). The book menu's delete confirmation uses that last mode.
 */
public final class BookDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final BookshelfFragment fragment;
    public final app.library.model.AudioBook book;

    public BookDialogClickListener(BookshelfFragment fragment, app.library.model.AudioBook book, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                BookshelfFragment fragment = this.fragment;
                Iterator it = fragment.books.iterator();
                Object found = null;
                while (it.hasNext()) {
                    Object next = it.next();
                    // Matches the first loaded book whose id equals the audiobook's bookId. If
                    // that book is no longer in books, nothing starts.
                    if (((app.library.model.Book) next).id == book.sourceBookId) {
                        found = next;
                        break;
                    }
                }
                app.library.model.Book sourceBook = (app.library.model.Book) found;
                if (sourceBook != null) {
                    fragment.confirmCreateAudioBook(sourceBook);
                }
                return;
            }
            case 1: {
                BookshelfFragment fragment = this.fragment;
                AudioBookGenerationService.cancel(fragment.requireContext(), book.id);
                return;
            }
            default: {
                BookshelfFragment fragment = this.fragment;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), Dispatchers.getIO(), CoroutineStart.DEFAULT, new BookActionCoroutine(fragment, book, 0));
                return;
            }
        }
    }
}
