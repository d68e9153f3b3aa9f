/*
 * Function1 that returns a copy of ReaderPreferences with one field replaced, chosen by mode and
 * driven by a captured index. Mode 1 maps the index to an orientation name. Every other mode picks
 * a font family from ReaderPreferences.fontFamilies.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class PreferencesUpdater implements Function1 {
    public final int mode;
    public final int index;

    public PreferencesUpdater(int index, int mode) {
        this.mode = mode;
        this.index = index;
    }

    @Override
    public final Object invoke(Object preferences) {
        int index = this.index;
        switch (this.mode) {
            case 0: {
                ReaderPreferences p = (ReaderPreferences) preferences;
                Intrinsics.checkNotNullParameter(p, "$this$updatePreferences");
                // An index outside fontFamilies fails in the list lookup.
                String fontFamily = (String) ReaderPreferences.fontFamilies.get(index);
                // The last argument is a bit mask. 131070 has all 17 low bits set except bit 0,
                // the font-family position; 126975 has all set except bit 12, the orientation
                // position. The other arguments are zero, false or null placeholders.
                return ReaderPreferences.copy(p, fontFamily, 0, 0.0, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131070);
            }
            case 1: {
                ReaderPreferences p = (ReaderPreferences) preferences;
                Intrinsics.checkNotNullParameter(p, "$this$updatePreferences");
                // Index 1 gives portrait and 2 gives landscape. Any other value, including 0 or a
                // negative, gives auto.
                String orientation = index != 1
                    ? (index != 2 ? "auto" : "landscape")
                    : "portrait";
                return ReaderPreferences.copy(p, null, 0, 0.0, 0, null, null, false, null, false, false, false, 0, orientation, false, false, false, false, 126975);
            }
            default: {
                ReaderPreferences p = (ReaderPreferences) preferences;
                Intrinsics.checkNotNullParameter(p, "$this$updatePreferences");
                String fontFamily = (String) ReaderPreferences.fontFamilies.get(index);
                return ReaderPreferences.copy(p, fontFamily, 0, 0.0, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131070);
            }
        }
    }
}
