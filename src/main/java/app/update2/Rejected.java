/*
 * One InstallResult kind, for an install request that was refused, with a non-null message. Two
 * instances are equal when their messages are equal, and the hash is the message's hash.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;
import util.AuthorityUtils;

public final class Rejected implements InstallResult {
    public final String message;

    /**
     * The message is checked at construction, so equals, hashCode and toString can use it without
     * a null test.
     */
    public Rejected(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Rejected)) {
            return false;
        }
        Rejected rejected = (Rejected) obj;
        if (Intrinsics.areEqual(this.message, rejected.message)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return this.message.hashCode();
    }

    public final String toString() {
        return AuthorityUtils.concat("Rejected(message=", this.message, ")");
    }
}
