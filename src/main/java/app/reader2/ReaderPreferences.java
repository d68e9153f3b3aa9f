/*
 * Immutable set of seventeen reader display and control settings, with a mask-driven copy for
 * replacing a few fields at once. saveToDatabase turns every field into a string row in the
 * app_settings table through the helper held by AppConfig, all inside one transaction. toJson
 * builds a JSON object from the first ten fields, with a CSS font stack and clamped sizes. equals,
 * hashCode and toString each walk all seventeen fields in constructor order.
 */
package app.reader2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.catalog.DatabaseHelper;
import app.di.AppConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;
import kotlin.Pair;

public final class ReaderPreferences {

    /**
     * Eight font names; toJson gives seven of them their own stack, while "Droid Serif" is reached
     * only through its default branch, the same as any unknown name.
     */
    public static final List fontFamilies = ArraysKt.asList(new String[] {
            "Droid Serif", "EB Garamond", "Droid Sans", "Roboto",
            "PT Sans", "PT Serif", "Merriweather", "Open Sans"
    });

    /**
     * Seventeen storage keys in the same order as the pairs saveToDatabase builds, so
     * settingKeys.get(i) is the key of pairs[i].
     */
    public static final List settingKeys = ArraysKt.asList(new String[] {
            "DefaultFontFamily", "DefaultFontSize", "ReaderLineHeight", "ReaderMargin",
            "ReaderAlignment", "Theme", "ReaderVerticalScroll", "ReaderPageTurnMode",
            "ReaderInvertZones", "ReaderBrightnessGesture",
            "ReaderSystemBrightness", "Brightness", "ReaderOrientation", "ReaderVolumeButtons",
            "ReaderKeepScreenOn", "ReaderShowTitle", "ReaderShowStatus"
    });

    public final String fontName;
    public final int fontSize;
    public final double lineHeight;
    public final int margin;
    public final String textAlign;
    public final String theme;
    public final boolean verticalScroll;
    public final String pageTurnMode;
    public final boolean invertZones;
    public final boolean brightnessGesture;
    public final boolean systemBrightness;
    public final int brightness;
    public final String orientation;
    public final boolean volumeButtons;
    public final boolean keepScreenOn;
    public final boolean showTitle;
    public final boolean showStatus;

    /**
     * Stores each argument as given, with no range or null checks; limits are applied only to the
     * output of toJson.
     */
    public ReaderPreferences(String fontName, int fontSize, double lineHeight, int margin,
                             String textAlign, String theme, boolean verticalScroll,
                             String pageTurnMode, boolean invertZones, boolean brightnessGesture,
                             boolean systemBrightness, int brightness, String orientation,
                             boolean volumeButtons, boolean keepScreenOn, boolean showTitle,
                             boolean showStatus) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.lineHeight = lineHeight;
        this.margin = margin;
        this.textAlign = textAlign;
        this.theme = theme;
        this.verticalScroll = verticalScroll;
        this.pageTurnMode = pageTurnMode;
        this.invertZones = invertZones;
        this.brightnessGesture = brightnessGesture;
        this.systemBrightness = systemBrightness;
        this.brightness = brightness;
        this.orientation = orientation;
        this.volumeButtons = volumeButtons;
        this.keepScreenOn = keepScreenOn;
        this.showTitle = showTitle;
        this.showStatus = showStatus;
    }

    /** Returns a copy; each field whose bit is set in mask keeps the value from source. */
    public static ReaderPreferences copy(ReaderPreferences source, String fontName, int fontSize,
                                         double lineHeight, int margin, String textAlign, String theme,
                                         boolean verticalScroll, String pageTurnMode, boolean invertZones,
                                         boolean brightnessGesture, boolean systemBrightness,
                                         int brightness, String orientation, boolean volumeButtons,
                                         boolean keepScreenOn, boolean showTitle, boolean showStatus,
                                         int mask) {
        // Bit values double along constructor order, from 1 for fontName to 65536 for showStatus;
        // mask 3 keeps fontName and fontSize from source and takes the other fifteen from the
        // arguments, while mask 0 uses only the arguments.
        fontName = (mask & 1) != 0 ? source.fontName : fontName;
        fontSize = (mask & 2) != 0 ? source.fontSize : fontSize;
        lineHeight = (mask & 4) != 0 ? source.lineHeight : lineHeight;
        margin = (mask & 8) != 0 ? source.margin : margin;
        textAlign = (mask & 16) != 0 ? source.textAlign: textAlign;
        theme = (mask & 32) != 0 ? source.theme : theme;
        verticalScroll = (mask & 64) != 0 ? source.verticalScroll : verticalScroll;
        pageTurnMode = (mask & 128) != 0 ? source.pageTurnMode : pageTurnMode;
        invertZones = (mask & 256) != 0 ? source.invertZones : invertZones;
        brightnessGesture = (mask & 512) != 0 ? source.brightnessGesture: brightnessGesture;
        systemBrightness = (mask & 1024) != 0 ? source.systemBrightness : systemBrightness;
        brightness = (mask & 2048) != 0 ? source.brightness : brightness;
        orientation = (mask & 4096) != 0 ? source.orientation : orientation;
        volumeButtons = (mask & 8192) != 0 ? source.volumeButtons : volumeButtons;
        keepScreenOn = (mask & 16384) != 0 ? source.keepScreenOn: keepScreenOn;
        showTitle = (mask & 32768) != 0 ? source.showTitle: showTitle;
        showStatus = (mask & 65536) != 0 ? source.showStatus: showStatus;

        // Dereferences source, so a null source throws NullPointerException even when mask is 0
        // and no field was read from it.
        source.getClass();
        // Only the final fontName, from whichever side it came, must be non-null; the other
        // strings pass through unchecked.
        Intrinsics.checkNotNullParameter(fontName, "fontName");

        return new ReaderPreferences(fontName, fontSize, lineHeight, margin, textAlign, theme, verticalScroll, pageTurnMode, invertZones, brightnessGesture, systemBrightness, brightness, orientation, volumeButtons, keepScreenOn, showTitle, showStatus);
    }

    /** The same copy under the name the updater lambdas call it by. */
    public static ReaderPreferences copy$default(ReaderPreferences source, String fontName, int fontSize,
                                                 double lineHeight, int margin, String textAlign, String theme,
                                                 boolean verticalScroll, String pageTurnMode, boolean invertZones,
                                                 boolean brightnessGesture, boolean systemBrightness,
                                                 int brightness, String orientation, boolean volumeButtons,
                                                 boolean keepScreenOn, boolean showTitle, boolean showStatus,
                                                 int mask) {
        // Forwards every argument, mask included, so it behaves exactly like copy.
        return copy(source, fontName, fontSize, lineHeight, margin, textAlign, theme, verticalScroll, pageTurnMode,
                invertZones, brightnessGesture, systemBrightness, brightness, orientation, volumeButtons,
                keepScreenOn, showTitle, showStatus, mask);
    }

    public final void saveToDatabase(AppConfig config) {
        java.util.Map settings;
        // One string pair per field; numbers and booleans go through String.valueOf, so a
        // lineHeight of 1.5 is stored as "1.5" and a false flag as "false".
        Pair[] pairs = new Pair[17];
        pairs[0] = new Pair("DefaultFontFamily", fontName);
        String fontSizeStr = String.valueOf(fontSize);
        pairs[1] = new Pair("DefaultFontSize", fontSizeStr);
        String lineHeightStr = String.valueOf(lineHeight);
        pairs[2] = new Pair("ReaderLineHeight", lineHeightStr);
        String marginStr = String.valueOf(margin);
        pairs[3] = new Pair("ReaderMargin", marginStr);
        pairs[4] = new Pair("ReaderAlignment", textAlign);
        pairs[5] = new Pair("Theme", theme);
        String verticalScrollStr = String.valueOf(verticalScroll);
        pairs[6] = new Pair("ReaderVerticalScroll", verticalScrollStr);
        pairs[7] = new Pair("ReaderPageTurnMode", pageTurnMode);
        String invertZonesStr = String.valueOf(invertZones);
        pairs[8] = new Pair("ReaderInvertZones", invertZonesStr);
        String brightnessGestureStr = String.valueOf(brightnessGesture);
        pairs[9] = new Pair("ReaderBrightnessGesture", brightnessGestureStr);
        String systemBrightnessStr = String.valueOf(systemBrightness);
        pairs[10] = new Pair("ReaderSystemBrightness", systemBrightnessStr);
        // Widened to double first, so a brightness of 80 is stored as "80.0" rather than "80".
        String brightnessStr = String.valueOf((double) brightness);
        pairs[11] = new Pair("Brightness", brightnessStr);
        pairs[12] = new Pair("ReaderOrientation", orientation);
        String volumeButtonsStr = String.valueOf(volumeButtons);
        pairs[13] = new Pair("ReaderVolumeButtons", volumeButtonsStr);
        String keepScreenOnStr = String.valueOf(keepScreenOn);
        pairs[14] = new Pair("ReaderKeepScreenOn", keepScreenOnStr);
        String showTitleStr = String.valueOf(showTitle);
        pairs[15] = new Pair("ReaderShowTitle", showTitleStr);
        String showStatusStr = String.valueOf(showStatus);
        pairs[16] = new Pair("ReaderShowStatus", showStatusStr);
        settings = MapsKt.mapOf(pairs);
        // config.databaseHelper must be a DatabaseHelper, or this cast throws ClassCastException
        // before anything is written.
        SQLiteOpenHelper databaseHelper = (DatabaseHelper) config.databaseHelper;

        if (settings.isEmpty()) {
            return;
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // setTransactionSuccessful is reached only after every insert, so if anything in the loop
        // throws, endTransaction in the finally block rolls back the whole batch instead of
        // leaving a partial set of settings.
        db.beginTransaction();
        try {
            Set<Map.Entry> entries = settings.entrySet();
            for (Map.Entry entry : entries) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                // 5 = CONFLICT_REPLACE
                db.insertWithOnConflict("app_settings", null, values, 5);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the first ten fields in constructor order are emitted; systemBrightness, brightness,
     * orientation, volumeButtons, keepScreenOn, showTitle and showStatus are left out.
     */
    public final JSONObject toJson() {
        try {
            String fontFamily;
            JSONObject json = new JSONObject();
            String name = this.fontName;
            // Maps the stored name to a CSS font-family stack with fallbacks; any unlisted name,
            // including misspellings, gets the Droid Serif stack, and a null fontName makes this
            // switch throw NullPointerException.
            switch (name) {
                case "EB Garamond":
                    fontFamily = "'EB Garamond', Georgia, serif";
                    break;
                case "Droid Sans":
                    fontFamily = "'Droid Sans', Roboto, sans-serif";
                    break;
                case "Roboto":
                    fontFamily = "Roboto, sans-serif";
                    break;
                case "PT Sans":
                    fontFamily = "'PT Sans', Roboto, sans-serif";
                    break;
                case "PT Serif":
                    fontFamily = "'PT Serif', 'Noto Serif', serif";
                    break;
                case "Merriweather":
                    fontFamily = "Merriweather, 'Noto Serif', serif";
                    break;
                case "Open Sans":
                    fontFamily = "'Open Sans', Roboto, sans-serif";
                    break;
                default:
                    fontFamily = "'Droid Serif', 'Noto Serif', serif";
                    break;
            }
            // Values are clamped, not rejected: fontSize 50 becomes 42, margin 4 becomes 8 and
            // lineHeight 3.0 becomes 2.4, while a NaN lineHeight passes coerceIn unchanged and
            // makes put throw JSONException.
            JSONObject result = json.put("fontFamily", fontFamily).put("fontSize", RangesKt.coerceIn(this.fontSize, 12, 42)).put("lineHeight", RangesKt.coerceIn(this.lineHeight, 1.1d, 2.4d)).put("margin", RangesKt.coerceIn(this.margin, 8, 72)).put("textAlign", this.textAlign).put("theme", this.theme).put("verticalScroll", this.verticalScroll).put("pageTurnMode", this.pageTurnMode).put("invertZones", this.invertZones).put("brightnessGesture", this.brightnessGesture);
            Intrinsics.checkNotNullExpressionValue(result, "put(...)");
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Stops at the first differing field; strings go through Intrinsics.areEqual, which also
        // treats two nulls as equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderPreferences)) {
            return false;
        }
        ReaderPreferences that = (ReaderPreferences) other;
        if (!Intrinsics.areEqual(this.fontName, that.fontName)) {
            return false;
        }
        if (this.fontSize != that.fontSize) {
            return false;
        }
        // Double.compare rather than == makes NaN equal to itself and 0.0 differ from -0.0, which
        // matches Double.hashCode.
        if (Double.compare(this.lineHeight, that.lineHeight) != 0) {
            return false;
        }
        if (this.margin != that.margin) {
            return false;
        }
        if (!Intrinsics.areEqual(this.textAlign, that.textAlign)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.theme, that.theme)) {
            return false;
        }
        if (this.verticalScroll != that.verticalScroll) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pageTurnMode, that.pageTurnMode)) {
            return false;
        }
        if (this.invertZones != that.invertZones) {
            return false;
        }
        if (this.brightnessGesture != that.brightnessGesture) {
            return false;
        }
        if (this.systemBrightness != that.systemBrightness) {
            return false;
        }
        if (this.brightness != that.brightness) {
            return false;
        }
        if (!Intrinsics.areEqual(this.orientation, that.orientation)) {
            return false;
        }
        if (this.volumeButtons != that.volumeButtons) {
            return false;
        }
        if (this.keepScreenOn != that.keepScreenOn) {
            return false;
        }
        if (this.showTitle != that.showTitle) {
            return false;
        }
        return this.showStatus == that.showStatus;
    }

    @Override
    public final int hashCode() {
        // Folds the same seventeen fields with the 31 multiplier so equal objects hash alike; the
        // five String fields are dereferenced directly, so a null in any of them throws
        // NullPointerException here even though equals accepts it.
        int result = this.fontName.hashCode();
        result = result * 31 + Integer.hashCode(this.fontSize);
        result = result * 31 + Double.hashCode(this.lineHeight);
        result = result * 31 + Integer.hashCode(this.margin);
        result = result * 31 + this.textAlign.hashCode();
        result = result * 31 + this.theme.hashCode();
        result = result * 31 + Boolean.hashCode(this.verticalScroll);
        result = result * 31 + this.pageTurnMode.hashCode();
        result = result * 31 + Boolean.hashCode(this.invertZones);
        result = result * 31 + Boolean.hashCode(this.brightnessGesture);
        result = result * 31 + Boolean.hashCode(this.systemBrightness);
        result = result * 31 + Integer.hashCode(this.brightness);
        result = result * 31 + this.orientation.hashCode();
        result = result * 31 + Boolean.hashCode(this.volumeButtons);
        result = result * 31 + Boolean.hashCode(this.keepScreenOn);
        result = result * 31 + Boolean.hashCode(this.showTitle);
        result = result * 31 + Boolean.hashCode(this.showStatus);
        return result;
    }

    @Override
    public final String toString() {
        // Prints every field as name=value in constructor order, with strings unquoted, so a null
        // shows as the word null.
        return "ReaderPreferences(fontName=" + this.fontName + ", fontSize=" + this.fontSize + ", lineHeight=" + this.lineHeight + ", margin=" + this.margin + ", textAlign=" + this.textAlign + ", theme=" + this.theme + ", verticalScroll=" + this.verticalScroll + ", pageTurnMode=" + this.pageTurnMode + ", invertZones=" + this.invertZones + ", brightnessGesture=" + this.brightnessGesture + ", systemBrightness=" + this.systemBrightness + ", brightness=" + this.brightness + ", orientation=" + this.orientation + ", volumeButtons=" + this.volumeButtons + ", keepScreenOn=" + this.keepScreenOn + ", showTitle=" + this.showTitle + ", showStatus=" + this.showStatus + ")";
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; at
        // the call site T is inferred as RuntimeException, so callers need no throws clause, and
        // the return type lets them write throw sneakyThrow(...) so the compiler treats the method
        // as ending there.
        throw (T) thrown;
    }
}
