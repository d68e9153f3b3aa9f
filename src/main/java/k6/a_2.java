/*
 * Implements a two-way list iterator over whichever list m holds, with i fixing how elements are
 * reached. The cursor j sits between elements, k remembers the element last returned so set and
 * remove know which one to touch, and l is refreshed after the iterator's own add and remove.
 * next, previous, add, remove and set each first compare l with the list's current count and throw
 * ConcurrentModificationException on a mismatch, so changes made to the list outside this iterator
 * stop iteration.
 */
package k6;

import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

// Iterates a c_2 list (i == 1) or a b_2 view into one (i == 0).
public final class a_2 implements ListIterator, x6.a_2 {
    /**
     * Set only by the constructors and never changed, so every switch takes the same branch for
     * the life of one iterator.
     */
    public final int i;
    /**
     * The runtime type of m must match i, because each branch casts it without checking.
     */
    public final j6.f m;
    // Cursor position
    public int j;
    // Index of the element last returned, -1 if none
    public int k;
    // Expected modification count
    public int l;

    /**
     * index becomes the starting cursor, so the first next() returns the element at index; it is
     * not checked against the list's bounds here.
     */
    public a_2(c_2 list, int index) {
        this.i = 1;
        this.m = list;
        this.j = index;
        this.k = -1;
        this.l = c_2.c(list);
    }

    public void a() {
        // For a b_2 view, the count is read through c_2.c on the view's m field, not on the view
        // itself.
        if (c_2.c(((b_2) this.m).m) != this.l) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final void add(Object obj) {
        switch (this.i) {
            case 0:
                a();
                b_2 subList = (b_2) this.m;
                // The new element goes in before the cursor, and the cursor moves past it, so a
                // following next() returns the same element it would have returned before the
                // insert; k is reset, so remove or set cannot directly follow add.
                subList.add(this.j++, obj);
                this.k = -1;
                this.l = b_2.c(subList);
                return;
            default:
                b();
                c_2 list = (c_2) this.m;
                list.add(this.j++, obj);
                this.k = -1;
                this.l = c_2.c(list);
                return;
        }
    }

    public void b() {
        if (c_2.c((c_2) this.m) != this.l) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean hasNext() {
        // hasNext and hasPrevious skip the modification check, so they never throw.
        switch (this.i) {
            case 0:
                if (this.j < ((b_2) this.m).k) {
                    return true;
                }
                return false;
            default:
                if (this.j < ((c_2) this.m).j) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public final boolean hasPrevious() {
        switch (this.i) {
            case 0:
                if (this.j > 0) {
                    return true;
                }
                return false;
            default:
                if (this.j > 0) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public final Object next() {
        b_2 subList;
        switch (this.i) {
            case 0:
                a();
                int index = this.j;
                subList = (b_2) this.m;
                if (index < subList.k) {
                    this.j = index + 1;
                    this.k = index;
                    // The element at view position index is stored at subList.j + index in
                    // subList.i; for example, with subList.j = 3 and cursor 2, slot 5 is returned
                    // and the cursor becomes 3.
                    return subList.i[subList.j + index];
                }
                throw new NoSuchElementException();
            default:
                b();
                int position = this.j;
                c_2 list = (c_2) this.m;
                if (position < list.j) {
                    this.j = position + 1;
                    this.k = position;
                    return list.i[position];
                }
                throw new NoSuchElementException();
        }
    }

    @Override
    public final int nextIndex() {
        switch (this.i) {
            case 0:
                return this.j;
            default:
                return this.j;
        }
    }

    @Override
    public final Object previous() {
        b_2 subList;
        switch (this.i) {
            case 0:
                a();
                int index = this.j;
                if (index > 0) {
                    // previous moves the cursor back first and returns that element, which leaves
                    // j and k equal.
                    int newIndex = index - 1;
                    this.j = newIndex;
                    this.k = newIndex;
                    subList = (b_2) this.m;
                    return subList.i[subList.j + newIndex];
                }
                throw new NoSuchElementException();
            default:
                b();
                int position = this.j;
                if (position > 0) {
                    int newPosition = position - 1;
                    this.j = newPosition;
                    this.k = newPosition;
                    c_2 list = (c_2) this.m;
                    return list.i[newPosition];
                }
                throw new NoSuchElementException();
        }
    }

    @Override
    public final int previousIndex() {
        switch (this.i) {
            case 0:
                return this.j - 1;
            default:
                return this.j - 1;
        }
    }

    @Override
    public final void remove() {
        switch (this.i) {
            case 0:
                b_2 subList = (b_2) this.m;
                a();
                // k is -1 after construction, after add and after a remove, so remove is allowed
                // at most once per call to next or previous.
                if (this.k != -1) {
                    subList.b(this.k);
                    // Removing at k shifts later elements down by one, so the cursor is set to k:
                    // after next() this moves it back one step, and after previous() it stays the
                    // same.
                    this.j = this.k;
                    this.k = -1;
                    this.l = b_2.c(subList);
                    return;
                }
                throw new IllegalStateException("Call next() or previous() before removing element from the iterator.");
            default:
                c_2 list = (c_2) this.m;
                b();
                if (this.k != -1) {
                    list.b(this.k);
                    this.j = this.k;
                    this.k = -1;
                    this.l = c_2.c(list);
                    return;
                }
                throw new IllegalStateException("Call next() or previous() before removing element from the iterator.");
        }
    }

    @Override
    public final void set(Object obj) {
        switch (this.i) {
            case 0:
                a();
                // set neither resets k nor refreshes l, so it can be repeated on the same element
                // or followed by remove.
                if (this.k != -1) {
                    ((b_2) this.m).set(this.k, obj);
                    return;
                }
                throw new IllegalStateException("Call next() or previous() before replacing element from the iterator.");
            default:
                b();
                if (this.k != -1) {
                    ((c_2) this.m).set(this.k, obj);
                    return;
                }
                throw new IllegalStateException("Call next() or previous() before replacing element from the iterator.");
        }
    }

    /**
     * Mirrors the list constructor for a b_2 view: the cursor starts at index and the expected
     * count is taken from b_2.c.
     */
    public a_2(b_2 subList, int index) {
        this.i = 0;
        this.m = subList;
        this.j = index;
        this.k = -1;
        this.l = b_2.c(subList);
    }
}
