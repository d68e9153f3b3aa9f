package app.update2;

import json.Queue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONObject;

/**
 * Maps an HTTP status and body to a Manifest. A 404 yields null, meaning no release; any other
 * status besides 200 throws.
 */
public final class ReleaseFetcher implements kotlin.jvm.functions.Function2 {
    public final Queue jsonReader;
    public final String sourceUrl;

    public ReleaseFetcher(Queue queue, String str) {
        this.jsonReader = queue;
        this.sourceUrl = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            Long l;
            // The first argument is unboxed from Integer, so a null status throws
            // NullPointerException.
            int intValue = (Integer) obj;
            String str = (String) obj2;
            Intrinsics.checkNotNullParameter(str, "body");
            if (intValue != 200) {
                if (intValue != 404) {
                    // The message names the status code and source URL, so logs show which request
                    // failed.
                    throw new IllegalStateException("Argus вернул HTTP " + intValue + " для " + this.sourceUrl + ".");
                }
                return null;
            }
            this.jsonReader.getClass();
            // Required fields are read with getString and throw JSONException when absent. That
            // exception passes through sneakyThrow unwrapped.
            JSONObject rootJson2 = new JSONObject(str);
            JSONObject jSONObject = rootJson2.getJSONObject("release");
            String string = rootJson2.getString("slug");
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            String string2 = rootJson2.getString("name");
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            String string3 = rootJson2.getString("summary");
            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
            String string4 = rootJson2.getString("description");
            Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
            String optString = Queue.optString(rootJson2, "androidPackageName");
            String optString2 = Queue.optString(rootJson2, "repositoryUrl");
            String optString3 = Queue.optString(rootJson2, "homepageUrl");
            Object container = Release.APK_NAME_PATTERN;
            String string5 = jSONObject.getString("id");
            Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
            String string6 = jSONObject.getString("version");
            Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
            String string7 = jSONObject.getString("channel");
            Intrinsics.checkNotNullExpressionValue(string7, "getString(...)");
            String string8 = jSONObject.getString("platform");
            Intrinsics.checkNotNullExpressionValue(string8, "getString(...)");
            String string9 = jSONObject.getString("packageKind");
            Intrinsics.checkNotNullExpressionValue(string9, "getString(...)");
            // Accepts the version code either as a JSON number or as a numeric string. An explicit
            // null, an absent key, or another type all become null.
            if (jSONObject.has("androidVersionCode") && !jSONObject.isNull("androidVersionCode")) {
                Object opt = jSONObject.opt("androidVersionCode");
                if (opt instanceof Number) {
                    // longValue truncates a fractional number, so 12.9 becomes 12.
                    l = Long.valueOf(((Number) opt).longValue());
                } else if (opt instanceof String) {
                    l = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) opt).toString());
                } else {
                    l = null;
                }
            } else {
                l = null;
            }
            String string10 = jSONObject.getString("downloadPath");
            Intrinsics.checkNotNullExpressionValue(string10, "getString(...)");
            String string11 = jSONObject.getString("originalFileName");
            Intrinsics.checkNotNullExpressionValue(string11, "getString(...)");
            String string12 = jSONObject.getString("contentType");
            Intrinsics.checkNotNullExpressionValue(string12, "getString(...)");
            // getLong also throws when the size is missing or not numeric. Absent notes become
            // whatever optString returns.
            long j = jSONObject.getLong("packageSizeBytes");
            String string13 = jSONObject.getString("sha256");
            Intrinsics.checkNotNullExpressionValue(string13, "getString(...)");
            String string14 = jSONObject.getString("publishedAt");
            Intrinsics.checkNotNullExpressionValue(string14, "getString(...)");
            Release release = new Release(string5, string6, string7, string8, string9, l, string10, string11, string12, j, string13, string14, Queue.optString(jSONObject, "notes"));
            return new Manifest(string, string2, string3, string4, optString, optString2, optString3, release);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions such as JSONException unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
