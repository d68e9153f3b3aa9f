/*
 * Tagged function object whose int j picks what c makes of the stored object k.
 */
package androidx.lifecycle;

public final class m0_2 extends w6.h_2 implements v6.a_2 {
    public final int j;
    public final Object k;

    public m0_2(int i, Object obj) {
        super(0);
        this.j = i;
        this.k = obj;
    }

    @Override
    public final Object c() {
        int i = this.j;
        Object obj = this.k;
        // Case 0 passes k to l0.f as a t0_2, case 1 returns k as a Throwable, and any other tag
        // returns an iterator over k as an Iterable, so k must fit the tag or the cast throws.
        switch (i) {
            case 0:
                return l0.f((t0_2) obj);
            case 1:
                return (Throwable) obj;
            default:
                return ((Iterable) obj).iterator();
        }
    }
}
