/*
 * One UpdateResult kind, wrapping the AvailableUpdate that was found. Its equality and hash are
 * exactly those of the wrapped update, so two results match when config, installed app and
 * manifest all match.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateAvailable implements UpdateResult {
    public final AvailableUpdate update;

    public UpdateAvailable(AvailableUpdate update) {
        this.update = update;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateAvailable)) {
            return false;
        }
        UpdateAvailable updateAvailable = (UpdateAvailable) obj;
        if (Intrinsics.areEqual(this.update, updateAvailable.update)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return this.update.hashCode();
    }

    public final String toString() {
        return "UpdateAvailable(update=" + this.update + ")";
    }
}
