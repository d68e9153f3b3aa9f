/*
 * Parses versions of the form major.minor.patch with optional pre-release identifiers, and orders
 * them: numbers first, then pre-release tags, with a plain release above any of its pre-releases.
 * Build metadata after '+' is accepted by parse but dropped, so "1.2.3+7" and "1.2.3" compare and
 * test as equal.
 */
package app.update2;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import util.AuthorityUtils;

public final class SemanticVersion implements Comparable {
    public final int major;
    public final int minor;
    public final int patch;
    /**
     * Holds Identifier objects in written order, and is empty for a plain release; parse fills a
     * new ArrayList.
     */
    public final List preReleaseIdentifiers;

    public SemanticVersion(int major, int minor, int patch, List preReleaseIdentifiers) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preReleaseIdentifiers = preReleaseIdentifiers;
    }

    /**
     * Groups 1 to 3 take the three numbers and group 4 the dot-joined pre-release part. The '+'
     * build part is matched without a group. Leading zeros such as "01.2.3" are accepted.
     */
    private static final java.util.regex.Pattern FORMAT = java.util.regex.Pattern.compile(
            "(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?(?:\\+[0-9A-Za-z.-]*)?");

    /**
     * Reads "major.minor.patch[-pre.release][+build]" (surrounding spaces ignored), or null for
     * anything else, such as "1.10" or "1.2.x".
     */
    public static SemanticVersion parse(String text) {
        java.util.regex.Matcher matcher = FORMAT.matcher(text == null ? "" : text.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            java.util.List<Identifier> identifiers = new java.util.ArrayList<>();
            if (matcher.group(4) != null) {
                // "1.2.3-rc.1" yields text "rc" then number 1. An all-digit part that overflows
                // Long becomes a text identifier holding the digits, and a part like "1a" is text
                // too.
                for (String part : matcher.group(4).split("\\.")) {
                    Long number = part.matches("\\d+") ? kotlin.text.StringsKt.toLongOrNull(part) : null;
                    identifiers.add(number != null ? new Identifier(number, part, true) : new Identifier(0L, part, false));
                }
            }
            // Any of the three numbers too large for an int, such as 3000000000, throws
            // NumberFormatException here and makes parse return null.
            return new SemanticVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), identifiers);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final int compareWith(SemanticVersion other) {
        int order;
        Intrinsics.checkNotNullParameter(other, "other");
        List otherIdentifiers = other.preReleaseIdentifiers;
        int otherMajor = other.major;
        Number difference = null;
        // Major, minor and patch are compared in turn and the first difference decides, so 1.10.0
        // ranks above 1.9.5.
        if (this.major < otherMajor) {
            order = -1;
        } else if (this.major == otherMajor) {
            order = 0;
        } else {
            order = 1;
        }
        if (order != 0) {
            difference = Integer.valueOf(order);
        }
        if (difference != null) {
            return difference.intValue();
        }
        int otherMinor = other.minor;
        if (this.minor < otherMinor) {
            order = -1;
        } else if (this.minor == otherMinor) {
            order = 0;
        } else {
            order = 1;
        }
        if (order != 0) {
            difference = Integer.valueOf(order);
        } else {
            difference = null;
        }
        if (difference != null) {
            return difference.intValue();
        }
        int otherPatch = other.patch;
        if (this.patch < otherPatch) {
            order = -1;
        } else if (this.patch == otherPatch) {
            order = 0;
        } else {
            order = 1;
        }
        if (order != 0) {
            difference = Integer.valueOf(order);
        } else {
            difference = null;
        }
        if (difference != null) {
            return difference.intValue();
        }
        // a version without pre-release identifiers ranks above one with them
        List identifiers = this.preReleaseIdentifiers;
        if (identifiers.isEmpty() && otherIdentifiers.isEmpty()) {
            return 0;
        }
        if (identifiers.isEmpty()) {
            return 1;
        }
        if (otherIdentifiers.isEmpty()) {
            return -1;
        }
        // Identifiers are compared pairwise. If one list runs out while all earlier pairs were
        // equal, the shorter list ranks lower, so 1.0.0-alpha comes before 1.0.0-alpha.1, which
        // comes before 1.0.0-beta.
        int max = Math.max(identifiers.size(), otherIdentifiers.size());
        for (int index = 0; index < max; index++) {
            if (index >= identifiers.size()) {
                return -1;
            }
            if (index >= otherIdentifiers.size()) {
                return 1;
            }
            int identifierOrder = ((Identifier) identifiers.get(index)).compareWith((Identifier) otherIdentifiers.get(index));
            if (identifierOrder != 0) {
                return identifierOrder;
            }
        }
        // Reached when every pair compares equal, including "RC" against "rc", so compareWith can
        // return 0 while equals is false.
        return 0;
    }

    @Override
    public final int compareTo(Object obj) {
        return compareWith((SemanticVersion) obj);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SemanticVersion) {
            SemanticVersion semanticVersion = (SemanticVersion) obj;
            if (this.major == semanticVersion.major && this.minor == semanticVersion.minor && this.patch == semanticVersion.patch && this.preReleaseIdentifiers.equals(semanticVersion.preReleaseIdentifiers)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.preReleaseIdentifiers.hashCode() + AuthorityUtils.hashWithInt(this.patch, AuthorityUtils.hashWithInt(this.minor, Integer.hashCode(this.major) * 31, 31), 31);
    }

    public final String toString() {
        return "SemanticVersion(major=" + this.major + ", minor=" + this.minor + ", patch=" + this.patch + ", preReleaseIdentifiers=" + this.preReleaseIdentifiers + ")";
    }
}
