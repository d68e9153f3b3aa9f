/*
 * One UpdateResult kind, carrying a non-null reason why the found update can't be used. Two
 * instances are equal exactly when their reason strings are equal, and the hash is the reason's
 * own hash.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;
import util.AuthorityUtils;

public final class Incompatible implements UpdateResult {
    public final String reason;

    /**
     * The reason is checked here, so equals and hashCode can use it without a null test.
     */
    public Incompatible(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Incompatible)) {
            return false;
        }
        Incompatible incompatible = (Incompatible) obj;
        if (Intrinsics.areEqual(this.reason, incompatible.reason)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return this.reason.hashCode();
    }

    public final String toString() {
        return AuthorityUtils.concat("Incompatible(reason=", this.reason, ")");
    }
}
