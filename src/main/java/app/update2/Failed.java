/*
 * One UpdateResult kind, for a failed check: a reason text plus the exception behind it.
 */
package app.update2;

public final class Failed implements UpdateResult {
    public final Exception cause;
    public final String reason;

    public Failed(String reason, Exception cause) {
        this.reason = reason;
        this.cause = cause;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Failed) {
            Failed failed = (Failed) obj;
            // Both fields go through equals, and Throwable keeps Object's identity equals. Two
            // failures therefore match only when they hold the same exception object, even if
            // their reasons and messages read alike.
            if (this.reason.equals(failed.reason) && this.cause.equals(failed.cause)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.cause.hashCode() + (this.reason.hashCode() * 31);
    }

    public final String toString() {
        return "Failed(reason=" + this.reason + ", cause=" + this.cause + ")";
    }
}
