/*
 * Immutable snapshot of a book waiting to be opened: its format, saved locator and progress,
 * cached pagination locations, reader preferences and title. Equality compares all six fields,
 * with progress compared through Double.compare.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;

public final class PendingBook {

    public final String cachedLocations;
    public final String format;
    public final ReaderPreferences preferences;
    public final String title;
    /**
     * Nullable, like cachedLocations; each contributes 0 to the hash when null.
     */
    public final String locator;
    public final double progress;

    public PendingBook(String format, String locator, double progress, String cachedLocations, ReaderPreferences preferences, String title) {
        // Only preferences is null-checked here. hashCode still dereferences format and title, so
        // they need non-null values for hashing.
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        this.format = format;
        this.locator = locator;
        this.progress = progress;
        this.cachedLocations = cachedLocations;
        this.preferences = preferences;
        this.title = title;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingBook)) {
            return false;
        }
        PendingBook pendingBook = (PendingBook) other;
        if (!Intrinsics.areEqual(format, pendingBook.format)) {
            return false;
        }
        if (!Intrinsics.areEqual(locator, pendingBook.locator)) {
            return false;
        }
        if (Double.compare(progress, pendingBook.progress) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(cachedLocations, pendingBook.cachedLocations)) {
            return false;
        }
        if (!Intrinsics.areEqual(preferences, pendingBook.preferences)) {
            return false;
        }
        return Intrinsics.areEqual(title, pendingBook.title);
    }

    public final int hashCode() {
        int formatHash = (format.hashCode() * 31);
        String locatorValue = locator;
        int locatorHash = locatorValue == null ? 0 : locatorValue.hashCode();
        // Fields are folded in with multiplier 31 in the order format, locator, progress,
        // cachedLocations, preferences, title. If every field hash were 1, the steps give 32, 993,
        // 30784, 954305, and finally 29583456.
        int partialHash = (((formatHash + locatorHash) * 31) + Double.hashCode(progress)) * 31;
        String cachedValue = cachedLocations;
        return title.hashCode() + ((preferences.hashCode() + ((partialHash + (cachedValue != null ? cachedValue.hashCode() : 0)) * 31)) * 31);
    }

    public final String toString() {
        return "PendingBook(format=" + format + ", locator=" + locator + ", progress=" + progress
                + ", cachedLocations=" + cachedLocations + ", preferences=" + preferences + ", title=" + title + ")";
    }

}
