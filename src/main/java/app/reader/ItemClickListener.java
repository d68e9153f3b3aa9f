/*
 * Handles clicks on bookshelf controls, the action number fixed at construction choosing the
 * effect on the host BookshelfFragment: 0 opens the import picker, 1 focuses search, 2 scrolls to
 * the top, 3 switches to the search tab, 4 opens the reader and any other value resets the
 * filters. Branches that use host.binding need the fragment's view to exist, or checkNotNull
 * throws.
 */
package app.reader;

import android.content.Intent;
import android.view.View;

import com.caldeno.app.R;
import com.caldeno.app.ui.main.MainActivity;
import com.caldeno.app.ui.reader.ReaderActivity;

import app.library.model.Book;
import app.reader.databinding.FragmentBookshelfBinding;
import kotlin.jvm.internal.Intrinsics;


public final class ItemClickListener implements View.OnClickListener {
    public final BookshelfFragment host;
    public final int action;

    public ItemClickListener(BookshelfFragment host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // The picker is offered EPUB, FictionBook and generic XML MIME types.
                host.importLauncher.launch(new String[]{"application/epub+zip", "application/x-fictionbook+xml", "application/xml", "text/xml"});
                break;
            case 1:
                FragmentBookshelfBinding searchBinding = host.binding;
                Intrinsics.checkNotNull(searchBinding);
                searchBinding.booksSearchInput.requestFocus();
                break;
            case 2:
                FragmentBookshelfBinding booksBinding = host.binding;
                Intrinsics.checkNotNull(booksBinding);
                booksBinding.booksRecycler.scrollToPosition(0);
                break;
            case 3:
                androidx.fragment.app.FragmentActivity activity = host.getActivity();
                MainActivity mainActivity = null;
                // Outside MainActivity the click does nothing.
                if (activity instanceof MainActivity) {
                    mainActivity = (MainActivity) activity;
                }
                if (mainActivity != null) {
                    mainActivity.setSelectedTabId(R.id.nav_search);
                    break;
                }
                break;
            case 4:
                BookshelfFragment bookshelfFragment = host;
                Book book = bookshelfFragment.selectedBook;
                // Without a selected book the click is ignored; otherwise its id goes to the
                // reader as the book_id extra.
                if (book != null) {
                    bookshelfFragment.startActivity(new Intent(bookshelfFragment.requireContext(), ReaderActivity.class).putExtra("book_id", book.id));
                    break;
                }
                break;
            default:
                // Filter, chip and search text are all reset before applyFilters, so it reads the
                // cleared state.
                LibraryFilter libraryFilter = LibraryFilter.ALL;
                BookshelfFragment fragment = host;
                fragment.filter = libraryFilter;
                FragmentBookshelfBinding filterBinding = fragment.binding;
                Intrinsics.checkNotNull(filterBinding);
                filterBinding.libraryFilterGroup.check(R.id.library_filter_all);
                FragmentBookshelfBinding clearBinding = fragment.binding;
                Intrinsics.checkNotNull(clearBinding);
                clearBinding.booksSearchInput.setText("");
                fragment.applyFilters();
                break;
        }
    }
}
