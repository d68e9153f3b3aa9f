/*
 * Factory whose b ignores the class and extras and always returns a new o0_2.
 */
package androidx.lifecycle;

public final class k0_2 implements r0_2 {
    @Override
    public final q0_2 b(Class cls, g1.b_2 extras) {
        return new o0_2();
    }
}
