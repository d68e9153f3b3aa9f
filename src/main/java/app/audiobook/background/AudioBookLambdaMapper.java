/*
 * Maps a single argument to a result through one of many unrelated small functions, chosen by
 * caseIndex on each invoke call. The cases cover throwable causes and messages, Base64 decoding,
 * byte-to-hex formatting, a book-file existence check, JSON value encoding, a note check, and a
 * set of ReaderPreferences updates that each return a copy with one setting replaced or stepped
 * within bounds. The instance holds only caseIndex, so it can be reused, but the argument must
 * have the type its case casts to, or a ClassCastException is thrown.
 */
package app.audiobook.background;

import android.util.Base64;

import app.library.model.AudioBook;
import app.library.model.Book;
import app.library.model.Note;
import app.reader2.ReaderPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// Several small lambdas share this class; caseIndex selects which body runs.
public final class AudioBookLambdaMapper implements Function1<Object, Object> {
    /**
     * Fixed at construction; the numbered cases run from 0 to 28, and every other value, negative
     * ones included, falls to the Note check.
     */
    public final int caseIndex;

    public AudioBookLambdaMapper(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public final Object invoke(Object value) {
        int index = this.caseIndex;
        // Lower bound used by the font-size decrease in cases 9 and 25.
        int minSize = 12;
        boolean result = false;
        switch (index) {
            // Returns only the direct cause, which is null for a throwable without one.
            case 0: {
                Throwable throwable = (Throwable) value;
                Intrinsics.checkNotNullParameter(throwable, "it");
                return throwable.getCause();
            }
            // Prefers the message but falls back to the class's simple name when the message is
            // null or blank, so the result is never null.
            case 1: {
                Throwable throwable = (Throwable) value;
                Intrinsics.checkNotNullParameter(throwable, "cause");
                String message = throwable.getMessage();
                if (message != null) {
                    if (StringsKt.isBlank(message)) {
                        message = null;
                    }
                    if (message != null) {
                        return message;
                    }
                }
                return throwable.getClass().getSimpleName();
            }
            // Any non-null string maps to "?"; only the null check depends on the input.
            case 2:
                Intrinsics.checkNotNullParameter((String) value, "it");
                return "?";
            case 3: {
                final String encoded = (String) value;
                Intrinsics.checkNotNullParameter(encoded, "value");
                // Malformed input makes decode throw
                // IllegalArgumentException rather than return partial bytes.
                final byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
                return bytes;
            }
            // Masking with 255 turns a negative byte into its unsigned value, e.g. -1 becomes 255
            // and prints as "ff"; values below 16 get a leading zero, e.g. 10 gives "0a".
            case 4:
                return String.format("%02x", Arrays.copyOf(new Object[]{(int) ((Byte) value).byteValue() & 255}, 1));
            // Only checks for null and returns Unit; the audiobook is not otherwise used.
            case 5:
                Intrinsics.checkNotNullParameter((AudioBook) value, "it");
                return Unit.INSTANCE;
            // True only when the path names an existing regular file; a directory or a missing
            // path gives false.
            case 6: {
                Book book = (Book) value;
                return new File(book.filePath).isFile();
            }
            // The Byte is formatted without masking, but Formatter treats a negative Byte as
            // unsigned for %x, so -1 still gives "ff" as in case 4; case 27 is identical.
            case 7: {
                final Object[] args = new Object[1];
                Byte byteValue = (Byte) value;
                args[0] = byteValue;
                byteValue.byteValue();
                return String.format("%02x", Arrays.copyOf(args, 1));
            }
            case 8: {
                // Each preference case returns a new copy built by copy$default, whose bitmask
                // marks which arguments are ignored, so those fields keep their values from prefs.
                // Here only "light" is applied, in the slot that cases 11, 14, 21, 22 and 24 also
                // set; case 11 gives the same result.
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, "light", false, null, false, false, false, 0, null, false, false, false, false, 131039);
            }
            case 9: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Decreases the font size by 2 with a floor of 12: 20 becomes 18, while 13 becomes
                // 11 and is raised to 12. Case 25 is the same.
                final int newSize = prefs.fontSize - 2;
                return ReaderPreferences.copy$default(prefs, null, newSize >= 12 ? newSize : minSize, 0.0, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131069);
            }
            case 10: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Increases the font size by 2 with a ceiling of 42: 40 becomes 42, while 41
                // becomes 43 and is cut to 42. Case 16 is the same.
                final int newSize = prefs.fontSize + 2;
                return ReaderPreferences.copy$default(prefs, null, newSize > 42 ? 42 : newSize, 0.0, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131069);
            }
            case 11: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, "light", false, null, false, false, false, 0, null, false, false, false, false, 131039);
            }
            case 12: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Widens the margin by 4 up to 72: 66 becomes 70, while 70 becomes 74 and is cut
                // to 72.
                final int newMargin = prefs.margin + 4;
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, newMargin > 72 ? 72 : newMargin, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131063);
            }
            case 13: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Sets "swipe" in the slot that cases 20 and 23 set to "tapSwipe" and "tap".
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, null, false, "swipe", false, false, false, 0, null, false, false, false, false, 130943);
            }
            case 14: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Sets "sepia", giving the same result as case 21.
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, "sepia", false, null, false, false, false, 0, null, false, false, false, false, 131039);
            }
            case 15: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Sets "left" in the slot that case 18 sets to "justify".
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, "left", null, false, null, false, false, false, 0, null, false, false, false, false, 131055);
            }
            case 16: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                final int newSize = prefs.fontSize + 2;
                return ReaderPreferences.copy$default(prefs, null, newSize > 42 ? 42 : newSize, 0.0, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131069);
            }
            case 17: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Narrows the margin by 4 down to 8: 16 becomes 12, while 10 becomes 6 and is
                // raised to 8.
                final int newMargin = prefs.margin - 4;
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, newMargin < 8 ? 8 : newMargin, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131063);
            }
            case 18: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, "justify", null, false, null, false, false, false, 0, null, false, false, false, false, 131055);
            }
            case 19: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Adds 0.1 to the line height with a ceiling of 2.4, e.g. 2.35 becomes 2.45 and is
                // cut to 2.4. Because 0.1 has no exact binary form, steps can leave values such as
                // 1.1 + 0.1 = 1.2000000000000002.
                final double lineHeight = prefs.lineHeight + 0.1;
                return ReaderPreferences.copy$default(prefs, null, 0, lineHeight > 2.4 ? 2.4 : lineHeight, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131067);
            }
            case 20: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, null, false, "tapSwipe", false, false, false, 0, null, false, false, false, false, 130943);
            }
            case 21: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, "sepia", false, null, false, false, false, 0, null, false, false, false, false, 131039);
            }
            case 22: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Sets "dark", giving the same result as case 24.
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, "dark", false, null, false, false, false, 0, null, false, false, false, false, 131039);
            }
            case 23: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, null, false, "tap", false, false, false, 0, null, false, false, false, false, 130943);
            }
            case 24: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                return ReaderPreferences.copy$default(prefs, null, 0, 0.0, 0, null, "dark", false, null, false, false, false, 0, null, false, false, false, false, 131039);
            }
            case 25: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                final int newSize = prefs.fontSize - 2;
                return ReaderPreferences.copy$default(prefs, null, newSize >= 12 ? newSize : minSize, 0.0, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131069);
            }
            case 26: {
                final ReaderPreferences prefs = (ReaderPreferences) value;
                Intrinsics.checkNotNullParameter(prefs, "$this$updatePreferences");
                // Subtracts 0.1 from the line height with a floor of 1.1, e.g. 1.15 becomes about
                // 1.05 and is raised to 1.1.
                final double lineHeight = prefs.lineHeight - 0.1;
                return ReaderPreferences.copy$default(prefs, null, 0, lineHeight < 1.1 ? 1.1 : lineHeight, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131067);
            }
            case 27: {
                final Object[] args = new Object[1];
                Byte byteValue = (Byte) value;
                args[0] = byteValue;
                byteValue.byteValue();
                return String.format("%02x", Arrays.copyOf(args, 1));
            }
            // Encodes a value as a JSON literal. A Java null becomes the bare text null, JSON
            // objects and arrays use their own serialisation, and numbers and booleans are written
            // bare. Anything else is quoted and escaped, so abc becomes "abc" with the quotes.
            // JSONObject.NULL falls into that last branch and comes out quoted.
            case 28:
                if (value == null) {
                    return "null";
                } else if (value instanceof JSONObject || value instanceof JSONArray) {
                    return value.toString();
                } else if (value instanceof Number || value instanceof Boolean) {
                    return value.toString();
                } else {
                    final String quote = JSONObject.quote(value.toString());
                    Intrinsics.checkNotNullExpressionValue(quote, "quote(...)");
                    return quote;
                }
            // Any index outside 0–28 lands here. The result is true only when text and location
            // are both non-null and neither is blank.
            default: {
                Note note = (Note) value;
                Intrinsics.checkNotNullParameter(note, "it");
                if (note.noteText != null && !StringsKt.isBlank(note.noteText)) {
                    final String location = note.cfi;
                    if (location != null && !StringsKt.isBlank(location)) {
                        result = true;
                    }
                }
                return result;
            }
        }
    }
}
