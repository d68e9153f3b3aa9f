/*
 * Maps one ReaderPreferences to a copy whose brightness is this.brightness rounded to the nearest
 * int and kept within 10..100.
 */
package app.reader2;

import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Stores a rounded brightness, clamped to 10..100, in the twelfth argument: 129023 is 131071 minus 2048, leaving only
 * bit 11 clear. Both variants behave the same.
 */
public final class FloatPreferenceUpdate implements Function1 {
    public final int variant;
    public final float brightness;

    public FloatPreferenceUpdate(int variant, float brightness) {
        this.variant = variant;
        this.brightness = brightness;
    }

    @Override
    public final Object invoke(Object preferences) {
        switch (this.variant) {
            case 0: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                // Worked values: 7.4 rounds to 7 and is raised to 10, 55.5 rounds to 56, and 130
                // becomes 100. A NaN brightness makes roundToInt throw, and an argument that is
                // not a ReaderPreferences fails the cast.
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, false, RangesKt.coerceIn(MathKt.roundToInt(this.brightness), 10, 100), null, false, false, false, false, 129023);
            }
            default: {
                ReaderPreferences readerPreferences = (ReaderPreferences) preferences;
                return ReaderPreferences.copy$default(readerPreferences, null, 0, 0.0d, 0, null, null, false, null, false, false, false, RangesKt.coerceIn(MathKt.roundToInt(this.brightness), 10, 100), null, false, false, false, false, 129023);
            }
        }
    }
}
