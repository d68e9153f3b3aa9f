/*
 * Builds a saved-state Bundle that merges the Bundle kept in c, if any, with the state of each
 * SavedStateHandle in the map of the o0_2 that d returns.
 */
package androidx.lifecycle;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class n0_2 implements t3.c_2 {
    public boolean b;
    public Bundle c;
    public final o.t_2 a;
    public final i6.e_2 d;

    public n0_2(o.t_2 savedStateRegistry, t0_2 owner) {
        w6.g_2.e(savedStateRegistry, "savedStateRegistry");
        this.a = savedStateRegistry;
        m0_2 switchLambda = new m0_2(0, owner);
        // d is built from a tag-0 m0_2 that holds owner.
        this.d = new i6.e_2(switchLambda);
    }

    @Override
    public final Bundle a() {
        Bundle bundle = new Bundle();
        Bundle bundle2 = this.c;
        if (bundle2 != null) {
            bundle.putAll(bundle2);
        }
        Iterator iterator = ((o0_2) this.d.a()).b.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            Bundle saved = ((SavedStateHandle) entry.getValue()).savedStateProvider().saveState();
            // This is a reference comparison, so a handle is skipped only when its provider
            // returns the shared Bundle.EMPTY instance.
            if (saved != Bundle.EMPTY) {
                bundle.putBundle(key, saved);
            }
        }
        // b is cleared after every call to a.
        this.b = false;
        return bundle;
    }
}
