/*
 * A two-argument suspend lambda whose one class serves three callers, chosen by mode, and whose
 * every run finishes without suspending. Mode 0 reloads the bookshelf fragment's books when its
 * binding is set and returns Unit. Mode 1 returns the repository's book list for the home
 * fragment. Mode 2 filters the repository's books with AudioBookLambdaMapper(6) and returns the
 * match with the largest lastRead, or null. invoke builds a fresh instance through create and runs
 * invokeSuspend on it.
 */
package app.reader;

import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.ui.main.MainActivity;

import app.audiobook.background.AudioBookLambdaMapper;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.CoroutineScope;

import java.util.Iterator;
import java.util.List;

/**
 * mode fixes the type of state: 0 is a BookshelfFragment, 1 a HomeFragment, 2 a MainActivity. create
 * must keep that pairing.
 */
public final class BookCollectionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final int mode;
    /**
     * The fragment or activity for this mode, cast back to its type in create and invokeSuspend.
     */
    public final Object state;

    public BookCollectionCoroutine(Object state, Continuation completion, int mode) {
        super(2, completion);
        this.mode = mode;
        this.state = state;
    }

    /**
     * Each call builds a fresh instance with the same state and mode, so invoke never reuses a
     * finished run.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (mode) {
            case 0: {
                return new BookCollectionCoroutine((BookshelfFragment) state, completion, 0);
            }
            case 1: {
                return new BookCollectionCoroutine((app.books.HomeFragment) state, completion, 1);
            }
            default: {
                return new BookCollectionCoroutine((MainActivity) state, completion, 2);
            }
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        switch (mode) {
            case 0: {
                CoroutineScope coroutineScope = (CoroutineScope) scope;
                Continuation continuation = (Continuation) completion;
                // create ignores the scope value, and each invocation runs on a fresh copy, so
                // state and mode are the only inputs.
                return ((BookCollectionCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            }
            case 1: {
                CoroutineScope coroutineScope = (CoroutineScope) scope;
                Continuation continuation = (Continuation) completion;
                return ((BookCollectionCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            }
            default: {
                CoroutineScope coroutineScope = (CoroutineScope) scope;
                Continuation continuation = (Continuation) completion;
                return ((BookCollectionCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (mode) {
            case 0: {
                BookshelfFragment fragment = (BookshelfFragment) state;
                // A null binding skips loadBooks, and the coroutine still completes with Unit.
                if (fragment.binding != null) {
                    fragment.loadBooks();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                // Returns every book of the library.
                return ((CaldenoApplication) ((app.books.HomeFragment) state).requireActivity().getApplication()).getBookRepository().listBooks();
            }
            default: {
                // The repository comes from the activity's Application cast to CaldenoApplication,
                // and the call runs on whatever dispatcher the caller launched with.
                List books = ((CaldenoApplication) ((MainActivity) state).getApplication()).getBookRepository().listBooks();
                Sequence sequence = CollectionsKt.asSequence(books);
                kotlin.jvm.functions.Function1 predicate = new AudioBookLambdaMapper(6);
                Sequence filtered = SequencesKt.filter(sequence, predicate);
                Iterator it = filtered.iterator();
                // Pick the matching book that was opened most recently
                Object maxBook;
                // An empty filtered sequence yields null, and a single match is returned without
                // any comparison.
                if (!it.hasNext()) {
                    maxBook = null;
                } else {
                    maxBook = it.next();
                    if (it.hasNext()) {
                        long maxLastOpenedAt = ((app.library.model.Book) maxBook).lastRead;
                        do {
                            Object next = it.next();
                            long lastOpenedAt = ((app.library.model.Book) next).lastRead;
                            // Strict less-than keeps the earliest of tied books. For example,
                            // lastRead values 5, 9, 9 select the second book, not the third.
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
