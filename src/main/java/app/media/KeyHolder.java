/*
 * Wraps a p3.q0_2 handle as a KeyedItem whose equality and hash depend only on that handle.
 */
package app.media;

import java.util.Objects;

public final class KeyHolder implements KeyedItem {
    public final p3.q0_2 aHandle;
    public KeyHolder(p3.q0_2 aHandle) {
        this.aHandle = aHandle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && obj.getClass() == KeyHolder.class) {
            KeyHolder record = (KeyHolder) obj;
            // Two holders whose handles are both null compare equal.
            return Objects.equals(aHandle, record.aHandle);
        } else return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(aHandle);
    }
}
