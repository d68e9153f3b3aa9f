/*
 * ReaderAction describing a failure reported by the reader page: an optional stage and code, a
 * message, and whether the error is recoverable. Fields are compared and hashed in declaration
 * order, and stage and code may be null.
 */
package app.reader2;

import common.AuthorityUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderError implements ReaderAction {

    public final String stage;
    public final String code;
    /**
     * ReaderBridge supplies a fixed fallback text when the payload has no message.
     */
    public final String message;
    public final boolean recoverable;

    public ReaderError(String stage, String code, String message, boolean recoverable) {
        this.stage = stage;
        this.code = code;
        this.message = message;
        this.recoverable = recoverable;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderError)) {
            return false;
        }
        ReaderError error = (ReaderError) other;
        if (!Intrinsics.areEqual(stage, error.stage)) {
            return false;
        }
        if (!Intrinsics.areEqual(code, error.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(message, error.message)) {
            return false;
        }
        return recoverable == error.recoverable;
    }

    public final int hashCode() {
        // stage and code hash as 0 when null and are combined with multiplier 31. message is then
        // folded in by the helper, and recoverable's hash is added last.
        int hash = AuthorityUtils.hashCombine((((stage == null ? 0 : stage.hashCode()) * 31) + (code != null ? code.hashCode() : 0)) * 31, 31, message);
        return Boolean.hashCode(recoverable) + hash;
    }

    public final String toString() {
        // The printed label is Error, not the class name.
        StringBuilder sb = new StringBuilder("Error(stage=");
        sb.append(stage);
        sb.append(", code=");
        sb.append(code);
        sb.append(", message=");
        sb.append(message);
        sb.append(", recoverable=");
        sb.append(recoverable);
        sb.append(")");
        return sb.toString();
    }

}
