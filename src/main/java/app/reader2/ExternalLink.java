/*
 * A value-type ReaderAction that carries one link address on the controller's event bus. Equality
 * and hash code use only url, so two ExternalLink objects for the same address are equal.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;
import strings.StringConcat;

public final class ExternalLink implements ReaderAction {
    public final String url;

    public ExternalLink(String url) {
        this.url = url;
    }

    public final String toString() {
        return StringConcat.joinThree("ExternalLink(url=", url, ")");
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof ExternalLink &&
                Intrinsics.areEqual(url, ((ExternalLink) other).url);
    }

    @Override
    public final int hashCode() {
        return url.hashCode();
    }
}
