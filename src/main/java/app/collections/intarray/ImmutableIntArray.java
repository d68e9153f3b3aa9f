/*
 * Wraps an int array as a value with element-wise equality, a list-style hash and bracketed text
 * such as [1, 2, 3]. The array is kept as passed, not copied, so the code that built it must leave
 * it unchanged afterwards. EMPTY is a shared zero-length instance.
 */
package app.collections.intarray;

import java.io.Serializable;

public final class ImmutableIntArray implements Serializable {
    public static final ImmutableIntArray EMPTY = new ImmutableIntArray(new int[0]);
    public final int[] values;
    public final int length;

    public ImmutableIntArray(int[] values) {
        this.values = values;
        this.length = values.length;
    }

    public final int get(int index) {
        a4.b_2.p(index, this.length);
        return this.values[index];
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImmutableIntArray)) {
            return false;
        }
        int[] other = ((ImmutableIntArray) obj).values;
        int length = this.values.length;
        if (length != other.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (this.values[i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is the same formula as Arrays.hashCode for int arrays. [1, 2] gives (31·1+1)·31+2 =
     * 994, and an empty array gives 1.
     */
    public final int hashCode() {
        int hash = 1;
        for (int value : this.values) {
            hash = (hash * 31) + value;
        }
        return hash;
    }

    public final String toString() {
        int[] values = this.values;
        if (values.length == 0) {
            return "[]";
        }
        // The capacity allows about five characters per element, and the builder grows if the text
        // is longer.
        StringBuilder sb = new StringBuilder(values.length * 5);
        sb.append('[');
        sb.append(values[0]);
        for (int i = 1; i < values.length; i++) {
            sb.append(", ");
            sb.append(values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
