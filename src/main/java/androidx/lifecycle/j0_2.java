/*
 * Abstract Closeable r_2 whose subclasses implement b, which takes a registry and a lifecycle.
 */
package androidx.lifecycle;

import java.io.Closeable;

public abstract class j0_2 implements r_2, Closeable {
    public abstract void b(o.t_2 registry, v_2 lifecycle);
}
