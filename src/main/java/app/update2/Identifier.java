package app.update2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Ranks one identifier of a pre-release list. Numeric identifiers sort before text ones.
 */
public final class Identifier implements Comparable {
    public final boolean isNumeric;
    public final long numericValue;
    public final String textValue;

    public Identifier(long j, String str, boolean z) {
        this.isNumeric = z;
        this.numericValue = j;
        this.textValue = str;
    }

    public final int compareWith(Identifier identifier) {
        int compareToIgnoreCase;
        Intrinsics.checkNotNullParameter(identifier, "other");
        boolean z = identifier.isNumeric;
        boolean z2 = this.isNumeric;
        // Mixed kinds never compare by content: numeric against text is always -1, and text
        // against numeric is always 1.
        if (!z2 || !z) {
            if (!z2) {
                if (z) {
                    return 1;
                }
                // Text is compared ignoring case, but equals is case-sensitive. "RC" and "rc"
                // therefore compare as 0 yet are not equal.
                compareToIgnoreCase = this.textValue.compareToIgnoreCase(identifier.textValue);
                return compareToIgnoreCase;
            }
            return -1;
        }
        // Compared by value, so 2 < 10, whereas the text "10" would sort before "2".
        long j = this.numericValue;
        long j2 = identifier.numericValue;
        if (j < j2) {
            compareToIgnoreCase = -1;
        } else if (j == j2) {
            compareToIgnoreCase = 0;
        } else {
            compareToIgnoreCase = 1;
        }
        return compareToIgnoreCase;
    }

    @Override
    public final int compareTo(Object obj) {
        return compareWith((Identifier) obj);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Identifier) {
            Identifier identifier = (Identifier) obj;
            if (this.isNumeric == identifier.isNumeric && this.numericValue == identifier.numericValue && this.textValue.equals(identifier.textValue)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.textValue.hashCode() + ((Long.hashCode(this.numericValue) + (Boolean.hashCode(this.isNumeric) * 31)) * 31);
    }

    public final String toString() {
        return "Identifier(isNumeric=" + this.isNumeric + ", numericValue=" + this.numericValue + ", textValue=" + this.textValue + ")";
    }
}
