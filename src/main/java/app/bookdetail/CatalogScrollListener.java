/*
 * Runs on each scroll of the catalog list and asks the owning fragment for another page only on a
 * downward scroll, with urlValid and hasMore set and loading clear; the loading flag lives on the
 * fragment, so this listener keeps no state of its own.
 */
package app.bookdetail;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pages the catalog list: near the end of a downward scroll it asks QBooksFragment for the next page.
 */
public final class CatalogScrollListener extends RecyclerView.OnScrollListener {
    public final Object owner;

    public CatalogScrollListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public final void onScrolled(RecyclerView view, int dx, int dy) {
        // The owner must be a QBooksFragment, or every scroll throws ClassCastException.
        QBooksFragment fragment = (QBooksFragment) owner;
        if (dy > 0) {
            if (fragment.urlValid && fragment.hasMore) {
                if (!fragment.loading) {
                    LinearLayoutManager manager = null;
                    RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        manager = (LinearLayoutManager) layoutManager;
                    }
                    // With no layout manager, or one that is not linear, the list never pages.
                    if (manager != null) {
                        int lastVisible = manager.findLastVisibleItemPosition();
                        BookListAdapter booksAdapter = fragment.booksAdapter;
                        if (booksAdapter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("booksAdapter");
                            throw null;
                        }
                        // With 20 books, a last visible position of 16 or more loads; with none,
                        // -4 lets even NO_POSITION (-1) load.
                        if (lastVisible >= booksAdapter.books.size() - 4) {
                            fragment.loadBooks(false, false);
                        }
                    }
                }
            }
        }
    }
}
