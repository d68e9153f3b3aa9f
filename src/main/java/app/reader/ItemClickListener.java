package app.reader;

import android.content.Intent;
import android.view.View;

import com.caldeno.app.R;
import com.caldeno.app.ui.main.MainActivity;
import com.caldeno.app.ui.reader.ReaderActivity;

import app.library.model.Book;
import app.reader.databinding.SearchViews;

import java.util.HashMap;

/**
 * One listener class serves several controls of host. The action value picks what a click does.
 */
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
                // Opens with the EPUB, FictionBook and XML MIME types.
                host.deleteLauncher.a(new String[]{"application/epub+zip", "application/x-fictionbook+xml", "application/xml", "text/xml"});
                break;
            case 1:
                SearchViews searchViews = host.binding;
                w6.g_2.b(searchViews);
                searchViews.searchInput.requestFocus();
                break;
            case 2:
                SearchViews searchViews2 = host.binding;
                w6.g_2.b(searchViews2);
                searchViews2.resultsList.j0(0);
                break;
            case 3:
                d1.c0_2 fragmentHost = host.C;
                MainActivity mainActivity = null;
                // If the fragment has no host, or the host is not MainActivity, the click does
                // nothing.
                i.j activity = fragmentHost == null ? null : fragmentHost.i;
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
                // Without a selected book nothing opens. The reader receives the book id under
                // "book_id".
                if (book != null) {
                    bookshelfFragment.Q(new Intent(bookshelfFragment.M(), ReaderActivity.class).putExtra("book_id", book.id));
                    break;
                }
                break;
            // Actions 5 and above reset filtering: the filter is set to ALL and the search text
            // cleared, then applyFilters runs once over both changes.
            default:
                LibraryFilter libraryFilter = LibraryFilter.ALL;
                BookshelfFragment bookshelfFragment2 = host;
                bookshelfFragment2.filter = libraryFilter;
                SearchViews searchViews3 = bookshelfFragment2.binding;
                w6.g_2.b(searchViews3);
                j5.a_2 checkableGroup = searchViews3.chipGroup.p;
                j5.h_2 allChip = (j5.h_2) ((HashMap) checkableGroup.d).get(R.id.library_filter_all);
                if (allChip != null && checkableGroup.a(allChip)) {
                    checkableGroup.d();
                }
                SearchViews searchViews4 = bookshelfFragment2.binding;
                w6.g_2.b(searchViews4);
                searchViews4.searchInput.setText("");
                bookshelfFragment2.applyFilters();
                break;
        }
    }
}
