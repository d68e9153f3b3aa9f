/*
 * Function1 that rebuilds a ReaderPreferences by calling a stored two-argument transform with it
 * and a boolean fixed at construction, so one class can serve any boolean setting.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

public final class PreferenceUpdate implements Function1 {
    public final Function2 transform;
    public final boolean checked;

    public PreferenceUpdate(Function2 transform, boolean checked) {
        this.transform = transform;
        this.checked = checked;
    }

    @Override
    public final Object invoke(Object preferences) {
        ReaderPreferences p = (ReaderPreferences) preferences;
        Intrinsics.checkNotNullParameter(p, "$this$updatePreferences");
        Boolean value = this.checked;
        return (ReaderPreferences) this.transform.invoke(p, value);
    }
}
