/*
 * Scroll callback with two roles chosen by kind. Kind 0 treats owner as the QBooksFragment and
 * requests the next page once the user scrolls down close to the list end, but only while urlValid
 * and hasMore are set and loading is clear. Any other kind treats owner as a q_2 and recomputes
 * its vertical and horizontal flags, positions and lengths from the RecyclerView's scroll extents.
 * It then calls g(0) when neither direction can scroll, and g(1) when one can and v is 0 or 1.
 */
package app.bookdetail;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import s3.p0_2;
import s3.q_2;
import s3.s0_2;

public final class ScrollListener extends s0_2 {
    /**
     * Typed as Object because its class depends on kind; pairing the wrong owner with a kind fails
     * with ClassCastException on the first scroll.
     */
    public final Object owner;
    public final int kind;

    public ScrollListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void b(RecyclerView view, int dx, int dy) {
        switch (kind) {
            default:
                {
                    q_2 scroller = (q_2) owner;
                    int horizontalOffset = view.computeHorizontalScrollOffset();
                    int verticalOffset = view.computeVerticalScrollOffset();
                    int minRange = scroller.a;
                    int verticalRange = scroller.s.computeVerticalScrollRange();
                    int trackHeight = scroller.r;
                    // True only when the content is taller than r and r is at least a. Example:
                    // range 3000, r 1000 and a 100 give true, while range 800 gives false.
                    scroller.t = verticalRange - trackHeight > 0 && trackHeight >= minRange;
                    int horizontalRange = scroller.s.computeHorizontalScrollRange();
                    int trackWidth = scroller.q;
                    boolean horizontalVisible;
                    if (horizontalRange - trackWidth > 0 && trackWidth >= minRange) {
                        horizontalVisible = true;
                    } else {
                        horizontalVisible = false;
                    }
                    scroller.u = horizontalVisible;
                    boolean verticalVisible = scroller.t;
                    if (!verticalVisible && !horizontalVisible) {
                        // Skips the call when the state is already 0.
                        if (scroller.v != 0) {
                            scroller.g(0);
                        }
                    } else {
                        if (verticalVisible) {
                            float height = trackHeight;
                            // Example: r 1000, offset 500 and range 4000 give (500 + 500) * 1000 /
                            // 4000 = 250.
                            scroller.l = (int) ((height / 2.0F + verticalOffset) * height / verticalRange);
                            // Length in proportion to the visible share, capped at r. Example:
                            // 1000 * 1000 / 4000 = 250, with integer division cutting off any
                            // fraction.
                            scroller.k = Math.min(trackHeight, trackHeight * trackHeight / verticalRange);
                        }
                        if (scroller.u) {
                            float width = trackWidth;
                            // Same scaling as the vertical case, using q, the horizontal offset
                            // and the horizontal range.
                            scroller.o = (int) ((width / 2.0F + horizontalOffset) * width / horizontalRange);
                            scroller.n = Math.min(trackWidth, trackWidth * trackWidth / horizontalRange);
                        }
                        int state = scroller.v;
                        // Other state values are left as they are.
                        if (state == 0 || state == 1) {
                            scroller.g(1);
                        }
                    }
                    break;
                }
            case 0:
                {
                    QBooksFragment fragment = (QBooksFragment) owner;
                    // Only downward scrolling can trigger paging; zero and upward dy do nothing.
                    if (dy > 0) {
                        if (fragment.urlValid && fragment.hasMore) {
                            if (!fragment.loading) {
                                LinearLayoutManager manager = null;
                                p0_2 layoutManager = view.getLayoutManager();
                                if (layoutManager instanceof LinearLayoutManager) {
                                    manager = (LinearLayoutManager) layoutManager;
                                }
                                if (manager != null) {
                                    // Paging starts when this value reaches size minus 4. Example:
                                    // with 20 books, 16 loads the next page and 15 does not.
                                    int lastVisible = manager.N0();
                                    BookListAdapter booksAdapter = fragment.booksAdapter;
                                    if (booksAdapter == null) {
                                        // A missing adapter fails here before any load starts.
                                        w6.g_2.g("booksAdapter");
                                        throw null;
                                    }
                                    if (lastVisible >= booksAdapter.books.size() - 4) {
                                        // Passes false for both flags, unlike the refresh and
                                        // search paths.
                                        fragment.loadBooks(false, false);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
        }
    }
}
