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
    public final int mode;
    public final Object result;
    public final BookshelfFragment owner;

    public BookMutationContinuation(Object result, BookshelfFragment owner, Continuation completion) {
        super(2, completion);
        this.mode = 1;
        this.result = result;
        this.owner = owner;
    }

    /**
     * Takes the same parameter types as the other constructor, in swapped order. This order
     * selects mode 0.
     */
    public BookMutationContinuation(BookshelfFragment owner, Object result, Continuation completion) {
        super(2, completion);
        this.mode = 0;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        int i = this.mode;
        if (i == 0) {
            // Each mode must be rebuilt through its own constructor, or the copy would run the
            // other branch.
            return new BookMutationContinuation(this.owner, this.result, continuation);
        }
        return new BookMutationContinuation(this.result, this.owner, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                ((BookMutationContinuation) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                ((BookMutationContinuation) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        switch (this.mode) {
            case 0:
                ResultKt.throwOnFailure($result);
                BookshelfFragment libraryFragment = this.owner;
                // Once the fragment's binding is gone, neither the list nor a dialog is touched.
                if (libraryFragment.binding != null) {
                    // A failed delete leaves the list as it is. Only success reloads it.
                    if (!(this.result instanceof Throwable)) {
                        libraryFragment.loadBooks();
                    }
                    Throwable th = this.result instanceof Throwable ? (Throwable) this.result : null;
                    if (th != null) {
                        String string = libraryFragment.getString(R.string.dialog_delete_book_failed, BookshelfFragment.errorMessage(th));
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        libraryFragment.showErrorDialog(string);
                    }
                }
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure($result);
                Throwable th2 = this.result instanceof Throwable ? (Throwable) this.result : null;
                BookshelfFragment libraryFragment2 = this.owner;
                if (th2 != null) {
                    String string2 = libraryFragment2.getString(R.string.dialog_add_book_failed, BookshelfFragment.errorMessage(th2));
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    libraryFragment2.showErrorDialog(string2);
                }
                // After an add, the list reloads whether or not the add failed, so it also shows
                // any partial result.
                libraryFragment2.loadBooks();
                return Unit.INSTANCE;
        }
    }
}
