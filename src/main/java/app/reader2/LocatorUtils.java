/*
 * Helpers for reading-position locators exchanged with the web reader, plus a factory for empty
 * WebResourceResponse bodies. parseLocator pulls a locator out of a bridge payload. extractLocator
 * checks that a stored locator fits a book format before it is reused.
 */
package app.reader2;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.Result;

public final class LocatorUtils {

    /**
     * Returns an empty text/plain body with the given status code and reason phrase.
     */
    public static final WebResourceResponse createEmptyResponse(String reasonPhrase, int statusCode) {
        byte[] bytes = new byte[0];
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        java.util.Map<String, String> headers = java.util.Collections.emptyMap();
        return new WebResourceResponse(
            "text/plain", "UTF-8", statusCode, reasonPhrase,
            headers, stream
        );
    }

    /**
     * Accepts a nested JSON object, which is serialized back to text, or a non-blank string. A
     * missing, blank or differently typed value yields null.
     */
    public static String parseLocator(JSONObject json) {
        Object value = json.opt("locator");
        if (value instanceof JSONObject) {
            return value.toString();
        }
        if (value instanceof String) {
            String str = (String) value;
            return StringsKt.isBlank(str) ? null : str;
        }
        return null;
    }

    /**
     * Returns a locator only if it suits the format. For epub, that means a JSON object of type
     * epub whose cfi starts with epubcfi(, or a plain epubcfi( string. For fb2, it means a JSON
     * object of type fb2 with a non-blank sectionId and a non-negative offset, or a string
     * matching fb2LocatorPattern. Any other format gives null.
     */
    public static String extractLocator(String format, String locator) {
        if (locator == null) {
            return null;
        }
        String trimmed = StringsKt.trim((CharSequence) locator).toString();
        if (trimmed == null || trimmed.length() <= 0) {
            trimmed = null;
        }
        if (trimmed == null) {
            return null;
        }
        Object parsed;
        try {
            parsed = new JSONObject(trimmed);
        } catch (Throwable e) {
            // A parse failure becomes a Result.Failure marker and then null, so non-JSON text is
            // handled as a plain locator string.
            parsed = ResultKt.createFailure(e);
        }
        if (parsed instanceof Result.Failure) {
            parsed = null;
        }
        JSONObject json = (JSONObject) parsed;
        if (format.equals("epub")) {
            if (json != null && Intrinsics.areEqual(json.optString("type"), "epub")) {
                String cfi = json.optString("cfi");
                Intrinsics.checkNotNullExpressionValue(cfi, "optString(...)");
                if (StringsKt.startsWith(cfi, "epubcfi(", false)) {
                    return json.toString();
                }
            }
            // A parsed object that failed the typed check is rejected outright instead of being
            // tested as a plain string; for example, {"type":"fb2"} under epub returns null.
            if (json != null || !StringsKt.startsWith(trimmed, "epubcfi(", false)) {
                return null;
            }
        } else if (format.equals("fb2")) {
            if (json != null && Intrinsics.areEqual(json.optString("type"), "fb2")) {
                String sectionId = json.optString("sectionId");
                Intrinsics.checkNotNullExpressionValue(sectionId, "optString(...)");
                if (!StringsKt.isBlank(sectionId) && json.optInt("offset", -1) >= 0) {
                    return json.toString();
                }
            }
            if (json != null || !ReaderWebController.fb2LocatorPattern.matches(trimmed)) {
                return null;
            }
        } else {
            return null;
        }
        return trimmed;
    }

}
