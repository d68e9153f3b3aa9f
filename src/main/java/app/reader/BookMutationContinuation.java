/*
 * Runs on a coroutine after a bookshelf add or delete has finished and reports its outcome to the
 * fragment. create and invoke rebuild the object through the constructor that matches its mode,
 * then run invokeSuspend with Unit and return Unit. In delete mode nothing happens when the
 * fragment's binding is null; otherwise the list reloads only on success and an error dialog shows
 * on failure. Add mode does not check binding: it shows the dialog on failure and reloads the list
 * every time.
 */
package app.reader;

import kotlin.ResultKt;

import com.caldeno.app.R;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Coroutine body that reports the result of a shelf book change. Mode 0 uses the delete-failure
 * message and mode 1 the add-failure message. The mode is set by which constructor ran. result is the change's value,
 * or the Throwable it failed with.
 */
public final class BookMutationContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Fixed at construction and never changed; create depends on it to call the right constructor
     * again.
     */
    public final int mode;
    public final Object result;
    public final BookshelfFragment owner;

    /**
     * The (result, owner) argument order is what selects add mode.
     */
    public BookMutationContinuation(Object result, BookshelfFragment owner, Continuation completion) {
        super(2, completion);
        this.mode = 1;
        this.result = result;
        this.owner = owner;
    }

    /**
     * The (owner, result) argument order is what selects delete mode.
     */
    public BookMutationContinuation(BookshelfFragment owner, Object result, Continuation completion) {
        super(2, completion);
        this.mode = 0;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each copy keeps its mode only because the argument order here matches the constructor
        // that set it; swapping the order would turn an add report into a delete report.
        int mode = this.mode;
        if (mode == 0) {
            return new BookMutationContinuation(this.owner, this.result, continuation);
        }
        return new BookMutationContinuation(this.result, this.owner, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Both branches do the same work: invokeSuspend's value is discarded and Unit is returned.
        switch (this.mode) {
            case 0:
                ((BookMutationContinuation) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                ((BookMutationContinuation) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        switch (this.mode) {
            case 0:
                // Throws if the coroutine itself was resumed with a failure; this is separate from
                // the stored result.
                ResultKt.throwOnFailure($result);
                BookshelfFragment fragment = this.owner;
                // With a null binding the report is dropped, with no reload and no dialog.
                if (fragment.binding != null) {
                    // A failed delete leaves the list as it is, so only a success reloads it.
                    if (!(this.result instanceof Throwable)) {
                        fragment.loadBooks();
                    }
                    Throwable failure = this.result instanceof Throwable ? (Throwable) this.result : null;
                    if (failure != null) {
                        // errorMessage turns the failure into text that is filled into the
                        // delete-failure string.
                        String message = fragment.getString(R.string.dialog_delete_book_failed, BookshelfFragment.errorMessage(failure));
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        fragment.showErrorDialog(message);
                    }
                }
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure($result);
                Throwable failure = this.result instanceof Throwable ? (Throwable) this.result : null;
                BookshelfFragment owner = this.owner;
                if (failure != null) {
                    String message = owner.getString(R.string.dialog_add_book_failed, BookshelfFragment.errorMessage(failure));
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    owner.showErrorDialog(message);
                }
                // Runs even after a failure, so the list is refreshed either way.
                owner.loadBooks();
                return Unit.INSTANCE;
        }
    }
}
