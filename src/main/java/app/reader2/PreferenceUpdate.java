package app.reader2;

import com.caldeno.app.ui.reader.ReaderActivity;

import java.util.Set;

public final class PreferenceUpdate implements v6.l_2 {
    public final v6.p_2 transform;
    public final boolean recoverable;

    public PreferenceUpdate(v6.p_2 transform, boolean recoverable) {
        this.transform = transform;
        this.recoverable = recoverable;
    }

    /**
     * Passes the current preferences and the stored flag to transform. The result must be
     * ReaderPreferences, or the cast fails.
     */
    @Override
    public final Object b(Object o) {
        ReaderPreferences p = (ReaderPreferences) o;
        Set handledActions = ReaderActivity.handledActions;
        w6.g_2.e(p, "$this$updatePreferences");
        Boolean value = this.recoverable;
        return (ReaderPreferences) this.transform.h(p, value);
    }
}
