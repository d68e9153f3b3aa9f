/*
 * Presents part of an int array as a fixed-size list of Integer, boxing values on read and
 * unboxing them on write. Positions seen by callers are relative to from, so the search methods
 * subtract from before returning. subList builds a narrower view over the same array. The array is
 * shared and never copied here, so a change made through set shows in the array and in every view
 * over it.
 */
package app.collections.intarray;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/** List view over the range [from, to) of an int array; writes go through to the array. */
public final class IntArrayView extends AbstractList implements RandomAccess, Serializable {
    public final int[] backing;
    /**
     * Inclusive start index into backing. size is to minus from.
     */
    public final int from;
    /**
     * Exclusive end index into backing.
     */
    public final int to;

    public IntArrayView(int from, int to, int[] backing) {
        this.backing = backing;
        this.from = from;
        this.to = to;
    }

    @Override
    public final boolean contains(Object obj) {
        // Non-Integer arguments, null included, give false without scanning.
        if (obj instanceof Integer) {
            return indexOf(obj) != -1;
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntArrayView)) {
            // Other lists fall back to AbstractList's element-by-element comparison.
            return super.equals(obj);
        }
        IntArrayView intArrayView = (IntArrayView) obj;
        int i = 0;
        if (intArrayView.size() != size()) {
            return false;
        }
        int size = size();
        while (i < size) {
            // Each side is offset by its own from, so views at different array positions compare
            // equal when their elements match.
            int index = this.from + i;
            int otherIndex = intArrayView.from + i;
            i++;
            if (this.backing[index] != intArrayView.backing[otherIndex]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Object get(int i) {
        a4.b_2.p(i, size());
        return Integer.valueOf(this.backing[this.from + i]);
    }

    @Override
    public final int hashCode() {
        // This matches List.hashCode because an Integer hashes to its own value. Elements 1 and 2
        // give 994, the same as an ArrayList holding them.
        int hash = 1;
        for (int i = this.from; i < this.to; i++) {
            hash = (hash * 31) + this.backing[i];
        }
        return hash;
    }

    /**
     * Answers false without looking at size. subList returns Collections.EMPTY_LIST for an empty
     * range, so the views it creates hold at least one element.
     */
    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final Object set(int i, Object obj) {
        // A non-Integer argument fails this cast, and a null one fails on unboxing, in both cases
        // before the array is written.
        Integer num = (Integer) obj;
        a4.b_2.p(i, size());
        int index = this.from + i;
        int[] backing = this.backing;
        int old = backing[index];
        backing[index] = num.intValue();
        return Integer.valueOf(old);
    }

    @Override
    public final int size() {
        return this.to - this.from;
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        a4.b_2.t(fromIndex, toIndex, size());
        // Indices are relative to this view. With from 2, subList(1, 3) covers backing range [3,
        // 5).
        return fromIndex == toIndex ? Collections.EMPTY_LIST : new IntArrayView(this.from + fromIndex, toIndex + this.from, this.backing);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        // Reads backing[from] first without a size check, so this needs at least one element.
        sb.append(this.backing[this.from]);
        for (int i = this.from + 1; i < this.to; i++) {
            sb.append(", ");
            sb.append(this.backing[i]);
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof Integer) {
            int value = ((Integer) obj).intValue();
            int start = this.from;
            int index = start;
            int found = -1;
            while (true) {
                if (index >= this.to) {
                    break;
                }
                if (this.backing[index] == value) {
                    found = index;
                    break;
                }
                index++;
            }
            if (found >= 0) {
                // Converts the array index back to a view index. With from 3, a match at
                // backing[5] returns 2.
                return found - start;
            }
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof Integer) {
            int value = ((Integer) obj).intValue();
            int start = this.from;
            int found = -1;
            // Scans from the end, so the highest matching position wins.
            int index = this.to - 1;
            while (true) {
                if (index < start) {
                    break;
                }
                if (this.backing[index] == value) {
                    found = index;
                    break;
                }
                index--;
            }
            if (found >= 0) {
                return found - start;
            }
        }
        return -1;
    }
}
