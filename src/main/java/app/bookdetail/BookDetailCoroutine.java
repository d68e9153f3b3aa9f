package app.bookdetail;

import app.library.BookRepository;
import app.library.model.QBooksBook;

import com.caldeno.app.ui.qbooks.BookDetailActivity;

/**
 * Both kinds run the same lookup. kind only decides which kind the copy made in a() carries.
 */
public final class BookDetailCoroutine extends o6.g_2 implements v6.p_2 {
    public final BookDetailActivity activity;
    public final int kind;

    public BookDetailCoroutine(BookDetailActivity activity, m6.d_2 x1, int kind) {
        super(x1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object h(Object p1, Object p2) {
        switch (kind) {
            case 0:
                // Makes a fresh instance bound to the continuation and runs its body at once with
                // i6.h_2.a as input.
                return ((BookDetailCoroutine) a(p1, (m6.d_2) p2)).i(i6.h_2.a);
            default:
                return ((BookDetailCoroutine) a(p1, (m6.d_2) p2)).i(i6.h_2.a);
        }
    }

    @Override
    public final m6.d_2 a(Object value, m6.d_2 completion) {
        switch (kind) {
            case 0:
                return new BookDetailCoroutine(activity, completion, 0);
            default:
                return new BookDetailCoroutine(activity, completion, 1);
        }
    }

    @Override
    public final Object i(Object result) {
        switch (kind) {
            case 0:
                {
                    android.support.v4.media.session.b_2.m0(result);
                    int requestId = BookDetailActivity.REQUEST_ID;
                    BookRepository repository = activity.getApp().repository();
                    QBooksBook record = activity.book;
                    if (record == null) {
                        w6.g_2.g("book");
                        throw null;
                    }
                    // Looks up the current book by id and catalog source. A null book throws
                    // before the repository is queried.
                    return repository.findBookByRemoteId(record.id, record.catalogSource);
                }
            default:
                {
                    android.support.v4.media.session.b_2.m0(result);
                    int requestId = BookDetailActivity.REQUEST_ID;
                    BookRepository repository = activity.getApp().repository();
                    QBooksBook record = activity.book;
                    if (record == null) {
                        w6.g_2.g("book");
                        throw null;
                    }
                    return repository.findBookByRemoteId(record.id, record.catalogSource);
                }
        }
    }
}
