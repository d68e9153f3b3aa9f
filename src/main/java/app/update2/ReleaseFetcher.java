/*
 * Turns one HTTP response from the release endpoint into a Manifest, being called with a status
 * code and a body as a two-argument Kotlin function. Status 200 is parsed as JSON, 404 means no
 * release and gives null, and any other status throws. Required fields are read with getString or
 * getLong, so a missing one ends the call with a JSONException that reaches the caller unwrapped.
 */
package app.update2;

import json.Queue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONObject;

public final class ReleaseFetcher implements kotlin.jvm.functions.Function2 {
    /**
     * An instance is held, but parsing calls optString statically. The getClass() call below
     * serves only to throw if the reader is null.
     */
    public final Queue jsonReader;
    /**
     * Used only in the error message for unexpected statuses.
     */
    public final String sourceUrl;

    public ReleaseFetcher(Queue jsonReader, String sourceUrl) {
        this.jsonReader = jsonReader;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public final Object invoke(Object statusCode, Object responseBody) {
        try {
            Long versionCode;
            // The casts assume an Integer status and a String body. Any other type throws
            // ClassCastException, which is rethrown like every other failure.
            int status = (Integer) statusCode;
            String body = (String) responseBody;
            Intrinsics.checkNotNullParameter(body, "body");
            // A 404 returns before the body is parsed, so an empty or non-JSON body is accepted
            // there. Statuses such as 301 or 500 throw with the status and source URL in the
            // message.
            if (status != 200) {
                if (status != 404) {
                    throw new IllegalStateException("Argus вернул HTTP " + status + " для " + this.sourceUrl + ".");
                }
                return null;
            }
            this.jsonReader.getClass();
            JSONObject root = new JSONObject(body);
            JSONObject releaseJson = root.getJSONObject("release");
            String slug = root.getString("slug");
            Intrinsics.checkNotNullExpressionValue(slug, "getString(...)");
            String name = root.getString("name");
            Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
            String summary = root.getString("summary");
            Intrinsics.checkNotNullExpressionValue(summary, "getString(...)");
            String description = root.getString("description");
            Intrinsics.checkNotNullExpressionValue(description, "getString(...)");
            String androidPackageName = Queue.optString(root, "androidPackageName");
            String repositoryUrl = Queue.optString(root, "repositoryUrl");
            String homepageUrl = Queue.optString(root, "homepageUrl");
            String id = releaseJson.getString("id");
            Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
            String version = releaseJson.getString("version");
            Intrinsics.checkNotNullExpressionValue(version, "getString(...)");
            String channel = releaseJson.getString("channel");
            Intrinsics.checkNotNullExpressionValue(channel, "getString(...)");
            String platform = releaseJson.getString("platform");
            Intrinsics.checkNotNullExpressionValue(platform, "getString(...)");
            String packageKind = releaseJson.getString("packageKind");
            Intrinsics.checkNotNullExpressionValue(packageKind, "getString(...)");
            // Accepts the code as a JSON number or as a numeric string, so 57, "57" and " 57 " all
            // give 57. A fractional number such as 57.9 is cut to 57 by longValue. Text like
            // "abc", or a missing or JSON null value, gives null.
            if (releaseJson.has("androidVersionCode") && !releaseJson.isNull("androidVersionCode")) {
                Object opt = releaseJson.opt("androidVersionCode");
                if (opt instanceof Number) {
                    versionCode = Long.valueOf(((Number) opt).longValue());
                } else if (opt instanceof String) {
                    versionCode = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) opt).toString());
                } else {
                    versionCode = null;
                }
            } else {
                versionCode = null;
            }
            String downloadPath = releaseJson.getString("downloadPath");
            Intrinsics.checkNotNullExpressionValue(downloadPath, "getString(...)");
            String originalFileName = releaseJson.getString("originalFileName");
            Intrinsics.checkNotNullExpressionValue(originalFileName, "getString(...)");
            String contentType = releaseJson.getString("contentType");
            Intrinsics.checkNotNullExpressionValue(contentType, "getString(...)");
            long packageSizeBytes = releaseJson.getLong("packageSizeBytes");
            String sha256 = releaseJson.getString("sha256");
            Intrinsics.checkNotNullExpressionValue(sha256, "getString(...)");
            String publishedAt = releaseJson.getString("publishedAt");
            Intrinsics.checkNotNullExpressionValue(publishedAt, "getString(...)");
            Release release = new Release(id, version, channel, platform, packageKind, versionCode, downloadPath, originalFileName, contentType, packageSizeBytes, sha256, publishedAt, Queue.optString(releaseJson, "notes"));
            return new Manifest(slug, name, summary, description, androidPackageName, repositoryUrl, homepageUrl, release);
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
