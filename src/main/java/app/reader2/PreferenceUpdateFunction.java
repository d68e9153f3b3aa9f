/*
 * Builds preference updaters: an instance is invoked with the current ReaderPreferences and a
 * Boolean and answers a new ReaderPreferences from ReaderPreferences.copy$default in which one
 * argument slot carries that Boolean. The kind fixed at construction decides the slot, and kinds
 * outside 0 to 4 fall to the default case. Each case passes placeholder values in every other slot
 * together with its own trailing int.
 */
package app.reader2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function2 that takes (ReaderPreferences, Boolean) and returns a copy of the preferences with one
 * boolean field replaced. kind chooses the field. checked is unboxed, so a null throws
 * NullPointerException.
 */
public final class PreferenceUpdateFunction implements Function2 {

    /**
     * Slot chosen per kind, counting copy$default arguments after the receiver: 0 uses slot 14, 1
     * slot 9, 2 slot 10, 3 slot 15, 4 slot 16, and any other value slot 17.
     */
    public final int kind;

    public PreferenceUpdateFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object preferences, Object checked) {
        // Every case runs the same steps in the same order: cast preferences, unbox checked, then
        // null-check preferences. So a null checked throws NullPointerException before the
        // preferences check, and a non-ReaderPreferences or non-Boolean argument throws
        // ClassCastException.
        switch (this.kind) {
            case 0: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                boolean booleanValue = (Boolean) checked;
                Intrinsics.checkNotNullParameter(readerPreferences, "$this$setPreferenceListener");
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, false, 0, null, booleanValue, false, false, false, 122879);
            }
            case 1: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                boolean booleanValue = (Boolean) checked;
                Intrinsics.checkNotNullParameter(readerPreferences, "$this$setPreferenceListener");
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, booleanValue, false, false, 0, null, false, false, false, false, 130815);
            }
            case 2: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                boolean booleanValue = (Boolean) checked;
                Intrinsics.checkNotNullParameter(readerPreferences, "$this$setPreferenceListener");
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, booleanValue, false, 0, null, false, false, false, false, 130559);
            }
            case 3: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                boolean booleanValue = (Boolean) checked;
                Intrinsics.checkNotNullParameter(readerPreferences, "$this$setPreferenceListener");
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, false, 0, null, false, booleanValue, false, false, 114687);
            }
            case 4: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                boolean booleanValue = (Boolean) checked;
                Intrinsics.checkNotNullParameter(readerPreferences, "$this$setPreferenceListener");
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, false, 0, null, false, false, booleanValue, false, 98303);
            }
            // Default covers every kind other than 0 to 4, negatives included, so an out-of-range
            // kind still writes slot 17 rather than failing.
            default: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                boolean booleanValue = (Boolean) checked;
                Intrinsics.checkNotNullParameter(readerPreferences, "$this$setPreferenceListener");
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, false, 0, null, false, false, false, booleanValue, 65535);
            }
        }
    }
}
