/*
 * Describes one published build as the server reports it and derives a usable version code and a
 * version string without build suffix. resolveVersionCode tries three sources in turn: an explicit
 * positive code, then a number after the last '+' in the version, then a number at the end of the
 * APK file name. It returns null if none gives a positive value. Equality and hashing cover all
 * thirteen fields.
 */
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
     * Matches digits right before ".apk" at the very end, where the digits either start the name
     * or follow '-' or '_', and captures them as group 1. "app-release-123.apk" and "45.apk"
     * match. "app.apk", "app123.apk" and "app-12.APK" don't, as the pattern is case-sensitive.
     */
    public static final Regex APK_NAME_PATTERN = new Regex("(?:^|[-_])(\\d+)\\.apk$");
    /**
     * Nullable: null when the response gave no usable code. Zero or negative values are stored as
     * given and skipped by resolveVersionCode.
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

    public Release(String id, String version, String channel, String platform, String packageKind, Long androidVersionCode, String downloadPath, String originalFileName, String contentType, long packageSizeBytes, String sha256, String publishedAt, String notes) {
        this.id = id;
        this.version = version;
        this.channel = channel;
        this.platform = platform;
        this.packageKind = packageKind;
        this.androidVersionCode = androidVersionCode;
        this.downloadPath = downloadPath;
        this.originalFileName = originalFileName;
        this.contentType = contentType;
        this.packageSizeBytes = packageSizeBytes;
        this.sha256 = sha256;
        this.publishedAt = publishedAt;
        this.notes = notes;
    }

    public final Long resolveVersionCode() {
        Long positiveCode;
        Long explicitCode = this.androidVersionCode;
        // An explicit code counts only when above zero; 0 or a negative value falls through to the
        // next source instead of being returned.
        if (explicitCode != null) {
            if (explicitCode.longValue() > 0) {
                positiveCode = explicitCode;
            } else {
                positiveCode = null;
            }
            if (positiveCode != null) {
                return positiveCode;
            }
        }
        // Takes the text after the last '+', so "2.4.0+57" gives 57 and "1.0+a+9" gives 9. With no
        // '+' the default "" fails to parse, and this source is also skipped for a suffix like
        // "+abc" or one too large for a Long.
        Long suffixCode = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) StringsKt.substringAfterLast(this.version, '+', "")).toString());
        if (suffixCode == null || suffixCode.longValue() <= 0) {
            suffixCode = null;
        }
        if (suffixCode != null) {
            return suffixCode;
        }
        // fall back to a trailing number in the APK file name
        String fileName = this.originalFileName;
        // The file-name lookup runs only when the name is not blank.
        if (!StringsKt.isBlank(fileName)) {
            String trimmedName = StringsKt.trim((CharSequence) fileName).toString();
            Regex apkNamePattern = APK_NAME_PATTERN;
            apkNamePattern.getClass();
            Intrinsics.checkNotNullParameter(trimmedName, "input");
            Matcher matcher = apkNamePattern.toPattern().matcher(trimmedName);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            MatchResult matchResult;
            // The match object is taken only after a plain find succeeds. An unmatched name leaves
            // matchResult null and the method ends with null.
            if (!matcher.find(0)) {
                matchResult = null;
            } else {
                matchResult = apkNamePattern.find(trimmedName, 0);
            }
            if (matchResult != null) {
                List matchGroups = matchResult.getGroupValues();
                Intrinsics.checkNotNull(matchGroups);
                // Group 1 holds the captured digits. A run too long for a Long, such as twenty
                // digits, makes toLongOrNull return null rather than throw, and the method then
                // returns null.
                String digits = (String) CollectionsKt.getOrNull(matchGroups, 1);
                if (digits != null) {
                    Long fileVersionCode = StringsKt.toLongOrNull(digits);
                    if (fileVersionCode != null && fileVersionCode.longValue() > 0) {
                        return fileVersionCode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers the version before any '+' build suffix. If that part is blank, the whole
     * version string is used instead.
     */
    public final String cleanVersion() {
        String version = this.version;
        // With no '+' the default is the whole version, so "1.2.0" stays "1.2.0", while "1.2.0+57"
        // gives "1.2.0". "+57" leaves a blank prefix and falls back to "+57" as a whole.
        String result = StringsKt.trim((CharSequence) StringsKt.substringBefore(version, '+', version)).toString();
        if (StringsKt.isBlank(result)) {
            return StringsKt.trim((CharSequence) version).toString();
        }
        return result;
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
        // Fields are chained in the order equals checks them, starting from id times 31. The
        // nullable version code and notes add 0 when null.
        int kindHash = AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(this.id.hashCode() * 31, 31, this.version), 31, this.channel), 31, this.platform), 31, this.packageKind);
        Long androidVersionCode = this.androidVersionCode;
        int typeHash = AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(AuthorityUtils.hashWithString((kindHash + (androidVersionCode == null ? 0 : androidVersionCode.hashCode())) * 31, 31, this.downloadPath), 31, this.originalFileName), 31, this.contentType);
        long size = this.packageSizeBytes;
        int publishedHash = AuthorityUtils.hashWithString(AuthorityUtils.hashWithString((typeHash + ((int) (size ^ (size >>> 32)))) * 31, 31, this.sha256), 31, this.publishedAt);
        String notes = this.notes;
        return publishedHash + (notes == null ? 0 : notes.hashCode());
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
