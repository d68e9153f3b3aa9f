/*
 * Models one dot-separated pre-release identifier of a semantic version, held either as a number
 * or as text, with the ordering that SemanticVersion uses. SemanticVersion.parse builds numeric
 * ones with the digits also kept in textValue, and text ones with numericValue 0.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;

public final class Identifier implements Comparable {
    public final boolean isNumeric;
    public final long numericValue;
    public final String textValue;

    public Identifier(long numericValue, String textValue, boolean isNumeric) {
        this.isNumeric = isNumeric;
        this.numericValue = numericValue;
        this.textValue = textValue;
    }

    /**
     * Numeric identifiers rank below text ones, so "2" comes before "alpha". Two numbers compare
     * by value, so "9" comes before "10". Two texts compare ignoring case, so "RC" and "rc" order
     * as equal even though equals, which is case-sensitive and also checks numericValue, tells
     * them apart.
     */
    public final int compareWith(Identifier other) {
        int result;
        Intrinsics.checkNotNullParameter(other, "other");
        boolean otherNumeric = other.isNumeric;
        boolean numeric = this.isNumeric;
        if (!numeric || !otherNumeric) {
            if (!numeric) {
                if (otherNumeric) {
                    return 1;
                }
                result = this.textValue.compareToIgnoreCase(other.textValue);
                return result;
            }
            return -1;
        }
        long value = this.numericValue;
        long otherValue = other.numericValue;
        if (value < otherValue) {
            result = -1;
        } else if (value == otherValue) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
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
