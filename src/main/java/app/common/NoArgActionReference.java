package app.common;

import app.reader.BookshelfFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound no-argument method of a screen, handed to an adapter as a callback. The kind picks the method:
 * 2 BookshelfFragment.launchImport, 3 BookshelfFragment.openQBooks.
 */
public final class NoArgActionReference extends FunctionReferenceImpl implements Function0 {
    public final int kind;

    public NoArgActionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int implFlags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (this.kind == 2) {
            ((BookshelfFragment) this.receiver).launchImport();
        } else {
            ((BookshelfFragment) this.receiver).openQBooks();
        }
        return Unit.INSTANCE;
    }
}
