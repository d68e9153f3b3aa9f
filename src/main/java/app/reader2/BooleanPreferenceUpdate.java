/*
 * Supplies a Function1 that takes a ReaderPreferences and returns ReaderPreferences.copy$default,
 * with the boolean value placed in one of two argument positions chosen by variant. Both variant
 * and value are fixed at construction, so one instance can be applied to any number of preference
 * objects.
 */
package app.reader2;

import kotlin.jvm.functions.Function1;

public final class BooleanPreferenceUpdate implements Function1 {
    /**
     * Variants 0 and 2 produce the same call. Variant 1 produces the same call as every other
     * number, for example 7 or -1.
     */
    public final int variant;
    public final boolean value;

    public BooleanPreferenceUpdate(int variant, boolean value) {
        this.variant = variant;
        this.value = value;
    }

    /**
     * Casts the argument to ReaderPreferences, so any other type throws ClassCastException. For
     * example, new BooleanPreferenceUpdate(2, true) passes true in the same slot as variant 0 and
     * also uses 130047 as the final argument.
     */
    @Override
    public final Object invoke(Object preferences) {
        // Variants 0 and 2 set the eleventh preference, the others the seventh.
        switch (this.variant) {
            case 0: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, this.value, 0, null, false, false, false, false, 130047);
            }
            case 1: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, this.value, null, false, false, false, 0, null, false, false, false, false, 131007);
            }
            case 2: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, this.value, 0, null, false, false, false, false, 130047);
            }
            default: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, this.value, null, false, false, false, 0, null, false, false, false, false, 131007);
            }
        }
    }
}
