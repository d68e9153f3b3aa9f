package app.reader;

import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.ui.main.MainActivity;

import java.util.AbstractList;

/**
 * mode fixes the type of state: 0 is a LibraryFragment, 1 a BookListScreen, 2 a MainActivity. a()
 * must keep that pairing.
 */
public final class BookCollectionCoroutine extends o6.g_2 implements v6.p_2 {

    public final int mode;
    public final Object state;

    public BookCollectionCoroutine(Object state, m6.d_2 d_2Var, int mode) {
        super(d_2Var);
        this.mode = mode;
        this.state = state;
    }

    /**
     * Each call builds a fresh instance with the same state and mode, so h() never reuses a
     * finished run.
     */
    @Override
    public final m6.d_2 a(Object obj, m6.d_2 d_2Var) {
        switch (mode) {
            case 0: {
                return new BookCollectionCoroutine((LibraryFragment) state, d_2Var, 0);
            }
            case 1: {
                return new BookCollectionCoroutine((app.books.BookListScreen) state, d_2Var, 1);
            }
            default: {
                return new BookCollectionCoroutine((MainActivity) state, d_2Var, 2);
            }
        }
    }

    @Override
    public final Object h(Object obj, Object obj2) {
        switch (mode) {
            case 0: {
                f7.r_2 r_2Var = (f7.r_2) obj;
                m6.d_2 d_2Var = (m6.d_2) obj2;
                return ((BookCollectionCoroutine) a(r_2Var, d_2Var)).i(i6.h_2.a);
            }
            case 1: {
                f7.r_2 r_2Var2 = (f7.r_2) obj;
                m6.d_2 d_2Var2 = (m6.d_2) obj2;
                return ((BookCollectionCoroutine) a(r_2Var2, d_2Var2)).i(i6.h_2.a);
            }
            default: {
                f7.r_2 r_2Var3 = (f7.r_2) obj;
                m6.d_2 d_2Var3 = (m6.d_2) obj2;
                return ((BookCollectionCoroutine) a(r_2Var3, d_2Var3)).i(i6.h_2.a);
            }
        }
    }

    @Override
    public final Object i(Object obj) {
        switch (mode) {
            case 0: {
                LibraryFragment libraryFragment = (LibraryFragment) state;
                // The reload is skipped while binding is null.
                if (libraryFragment.binding != null) {
                    libraryFragment.loadLibrary();
                }
                return i6.h_2.a;
            }
            case 1: {
                // Returns the result of a6.l_2.o for the database.
                return a6.l_2.o(((CaldenoApplication) ((app.books.BookListScreen) state).app.a()).database());
            }
            default: {
                AbstractList books = a6.l_2.o(((CaldenoApplication) ((MainActivity) state).app.a()).database());
                d7.j sequence = new d7.j(1, books);
                f4.b_2 predicate = new f4.b_2(6);
                d7.c_2 filtered = new d7.c_2(sequence, true, predicate);
                d7.b_2 it = new d7.b_2(filtered);
                // Pick the matching book that was opened most recently
                Object maxBook;
                if (!it.hasNext()) {
                    maxBook = null;
                } else {
                    maxBook = it.next();
                    if (it.hasNext()) {
                        long maxLastOpenedAt = ((app.library.model.Book) maxBook).lastOpenedAt;
                        do {
                            Object next = it.next();
                            long lastOpenedAt = ((app.library.model.Book) next).lastOpenedAt;
                            if (maxLastOpenedAt < lastOpenedAt) {
                                maxBook = next;
                                maxLastOpenedAt = lastOpenedAt;
                            }
                        } while (it.hasNext());
                    }
                }
                return maxBook;
            }
        }
    }
}
