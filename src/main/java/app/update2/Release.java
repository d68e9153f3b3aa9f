package app.update2;

import java.util.List;
import java.util.regex.Matcher;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import util.AuthorityUtils;

public final class Release {
    /**
     * Matches digits right before ".apk" that sit at the start of the name or after '-' or '_'.
     * For example, "app-1234.apk" yields 1234, while "app1234.apk" does not match.
     */
    public static final Regex APK_NAME_PATTERN = new Regex("(?:^|[-_])(\\d+)\\.apk$");
    /**
     * Nullable because the manifest may omit it or hold a value that does not parse.
     */
    public final Long androidVersionCode;
    public final String channel;
    public final String contentType;
    public final String downloadPath;
    public final String id;
    public final String notes;
    public final String originalFileName;
    public final String packageKind;
    public final long packageSizeBytes;
    public final String platform;
    public final String publishedAt;
    public final String sha256;
    public final String version;

    public Release(String str, String str2, String str3, String str4, String str5, Long l, String str6, String str7, String str8, long j, String str9, String str10, String str11) {
        this.id = str;
        this.version = str2;
        this.channel = str3;
        this.platform = str4;
        this.packageKind = str5;
        this.androidVersionCode = l;
        this.downloadPath = str6;
        this.originalFileName = str7;
        this.contentType = str8;
        this.packageSizeBytes = j;
        this.sha256 = str9;
        this.publishedAt = str10;
        this.notes = str11;
    }

    /**
     * Tries three sources in order: the explicit androidVersionCode, then the version string, then
     * the file name. At every step zero and negative values are rejected, so the result is
     * positive or null.
     */
    public final Long resolveVersionCode() {
        Long l;
        Long l2 = this.androidVersionCode;
        if (l2 != null) {
            // An explicit value of 0 or below is ignored, and the version string is tried next.
            if (l2.longValue() > 0) {
                l = l2;
            } else {
                l = null;
            }
            if (l != null) {
                return l;
            }
        }
        // Parses the version text after '+' handling. A result that is not a number, or not
        // positive, falls through to the file name.
        Long longOrNull = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) StringsKt.substringAfterLast(this.version, '+', "")).toString());
        if (longOrNull == null || longOrNull.longValue() <= 0) {
            longOrNull = null;
        }
        if (longOrNull != null) {
            return longOrNull;
        }
        // fall back to a trailing number in the APK file name
        String str2 = this.originalFileName;
        // The file-name lookup runs only when the name passes the D0 check.
        if (!StringsKt.isBlank(str2)) {
            String obj3 = StringsKt.trim((CharSequence) str2).toString();
            Regex apkNamePattern = APK_NAME_PATTERN;
            apkNamePattern.getClass();
            Intrinsics.checkNotNullParameter(obj3, "input");
            Matcher matcher = apkNamePattern.toPattern().matcher(obj3);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            MatchResult matchResult;
            if (!matcher.find(0)) {
                matchResult = null;
            } else {
                matchResult = apkNamePattern.find(obj3, 0);
            }
            if (matchResult != null) {
                // The group list is built lazily and cached on the match result.
                List matchGroups = matchResult.getGroupValues();
                Intrinsics.checkNotNull(matchGroups);
                String str3 = (String) CollectionsKt.getOrNull(matchGroups, 1);
                if (str3 != null) {
                    Long fileVersionCode = StringsKt.toLongOrNull(str3);
                    // A file-name number of 0 is discarded, so "app-0.apk" gives null.
                    if (fileVersionCode != null && fileVersionCode.longValue() > 0) {
                        return fileVersionCode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers the version after '+' handling by J0. If that form fails the D0 check, the whole
     * version string is used instead.
     */
    public final String cleanVersion() {
        String str = this.version;
        String obj = StringsKt.trim((CharSequence) StringsKt.substringBefore(str, '+', str)).toString();
        if (StringsKt.isBlank(obj)) {
            return StringsKt.trim((CharSequence) str).toString();
        }
        return obj;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Release)) {
            return false;
        }
        Release release = (Release) obj;
        if (Intrinsics.areEqual(this.id, release.id) && Intrinsics.areEqual(this.version, release.version) && Intrinsics.areEqual(this.channel, release.channel) && Intrinsics.areEqual(this.platform, release.platform) && Intrinsics.areEqual(this.packageKind, release.packageKind) && Intrinsics.areEqual(this.androidVersionCode, release.androidVersionCode) && Intrinsics.areEqual(this.downloadPath, release.downloadPath) && Intrinsics.areEqual(this.originalFileName, release.originalFileName) && Intrinsics.areEqual(this.contentType, release.contentType) && this.packageSizeBytes == release.packageSizeBytes && Intrinsics.areEqual(this.sha256, release.sha256) && Intrinsics.areEqual(this.publishedAt, release.publishedAt) && Intrinsics.areEqual(this.notes, release.notes)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // id must be non-null. androidVersionCode and notes may be null and add 0.
        int d = AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(this.id.hashCode() * 31, 31, this.version), 31, this.channel), 31, this.platform), 31, this.packageKind);
        Long l = this.androidVersionCode;
        int d2 = AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(AuthorityUtils.hashWithString((d + (l == null ? 0 : l.hashCode())) * 31, 31, this.downloadPath), 31, this.originalFileName), 31, this.contentType);
        long j = this.packageSizeBytes;
        int d3 = AuthorityUtils.hashWithString(AuthorityUtils.hashWithString((d2 + ((int) (j ^ (j >>> 32)))) * 31, 31, this.sha256), 31, this.publishedAt);
        String str = this.notes;
        return d3 + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ArgusRelease(id=");
        sb.append(this.id);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(", channel=");
        sb.append(this.channel);
        sb.append(", platform=");
        sb.append(this.platform);
        sb.append(", packageKind=");
        sb.append(this.packageKind);
        sb.append(", androidVersionCode=");
        sb.append(this.androidVersionCode);
        sb.append(", downloadPath=");
        sb.append(this.downloadPath);
        sb.append(", originalFileName=");
        sb.append(this.originalFileName);
        sb.append(", contentType=");
        sb.append(this.contentType);
        sb.append(", packageSizeBytes=");
        sb.append(this.packageSizeBytes);
        sb.append(", sha256=");
        sb.append(this.sha256);
        sb.append(", publishedAt=");
        sb.append(this.publishedAt);
        sb.append(", notes=");
        sb.append(this.notes);
        sb.append(")");
        return sb.toString();
    }
}
