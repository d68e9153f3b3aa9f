/*
 * Failure outcome of a catalog result, holding a message and a throwable that may be null, with
 * equals, hashCode and toString defined over both fields.
 */
package app.catalog;

import kotlin.jvm.internal.Intrinsics;

public final class Failure extends CatalogResult {

    public final String message;

    public final Throwable throwable;

    public Failure(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failure)) {
            return false;
        }
        Failure failure = (Failure) other;
        return Intrinsics.areEqual(this.message, failure.message) && Intrinsics.areEqual(this.throwable, failure.throwable);
    }

    @Override
    public int hashCode() {
        // Example: a message hash of 7 with no throwable gives 7*31+0 = 217.
        return this.message.hashCode()
                * 31 + (this.throwable == null ? 0 : this.throwable.hashCode());
    }

    @Override
    public String toString() {
        return "Failure(message=" + this.message
                + ", throwable=" + this.throwable + ")";
    }
}
