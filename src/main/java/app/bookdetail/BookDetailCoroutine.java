/*
 * Suspend lambda that looks up the repository's book for the activity's current book by remote id
 * and catalog source and returns it as the coroutine's value. invoke calls create to make a fresh
 * instance bound to the given continuation, then runs its invokeSuspend with Unit. The body has no
 * suspension point, so it ends within that single call.
 */
package app.bookdetail;

import app.library.BookRepository;
import app.library.model.QBooksBook;

import com.caldeno.app.ui.qbooks.BookDetailActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Both kinds run the same lookup. kind only decides which kind the copy made in create() carries.
 */
public final class BookDetailCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Read when the body runs, not at construction, so the lookup uses whatever book the activity
     * holds at that moment.
     */
    public final BookDetailActivity activity;
    public final int kind;

    /**
     * completion may be null through the two-argument constructor; the arity 2 passed to super
     * matches Function2.
     */
    public BookDetailCoroutine(BookDetailActivity activity, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.activity = activity;
    }

    public BookDetailCoroutine(BookDetailActivity activity, int kind) {
        this(activity, null, kind);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                // Makes a fresh instance bound to the continuation and runs its body at once with
                // Unit.INSTANCE as input.
                return ((BookDetailCoroutine) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((BookDetailCoroutine) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (kind) {
            case 0:
                // The copy keeps the same activity and the passed continuation; value is ignored.
                return new BookDetailCoroutine(activity, completion, 0);
            default:
                return new BookDetailCoroutine(activity, completion, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (kind) {
            case 0:
                {
                    // Rethrows if the incoming result holds a failure; the Unit passed by invoke
                    // always gets through.
                    ResultKt.throwOnFailure(result);
                    BookRepository repository = activity.getApp().getBookRepository();
                    QBooksBook record = activity.book;
                    // An unset book fails with an uninitialized-property error naming book.
                    if (record == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("book");
                        throw null;
                    }
                    // The repository's answer is returned directly as the coroutine result.
                    return repository.findBookByRemoteId(record.id, record.catalogSource);
                }
            default:
                {
                    ResultKt.throwOnFailure(result);
                    BookRepository repository = activity.getApp().getBookRepository();
                    QBooksBook record = activity.book;
                    if (record == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("book");
                        throw null;
                    }
                    return repository.findBookByRemoteId(record.id, record.catalogSource);
                }
        }
    }
}
