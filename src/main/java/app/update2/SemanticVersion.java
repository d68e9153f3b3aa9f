package app.update2;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import util.AuthorityUtils;

/**
 * preReleaseIdentifiers must be non-null and hold Identifier elements.
 */
public final class SemanticVersion implements Comparable {
    public final int major;
    public final int minor;
    public final int patch;
    public final List preReleaseIdentifiers;

    public SemanticVersion(int i, int i2, int i3, List list) {
        this.major = i;
        this.minor = i2;
        this.patch = i3;
        this.preReleaseIdentifiers = list;
    }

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
                for (String part : matcher.group(4).split("\\.")) {
                    Long number = part.matches("\\d+") ? kotlin.text.StringsKt.toLongOrNull(part) : null;
                    identifiers.add(number != null ? new Identifier(number, part, true) : new Identifier(0L, part, false));
                }
            }
            return new SemanticVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), identifiers);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Major, minor and patch are compared numerically in that order, and the first difference
     * decides. For example, 1.2.0 against 1.10.0 gives -1.
     */
    public final int compareWith(SemanticVersion semanticVersion) {
        int i;
        Intrinsics.checkNotNullParameter(semanticVersion, "other");
        List list = semanticVersion.preReleaseIdentifiers;
        int i2 = semanticVersion.major;
        Number number = null;
        if (this.major < i2) {
            i = -1;
        } else if (this.major == i2) {
            i = 0;
        } else {
            i = 1;
        }
        if (i != 0) {
            number = Integer.valueOf(i);
        }
        if (number != null) {
            return number.intValue();
        }
        int i3 = semanticVersion.minor;
        if (this.minor < i3) {
            i = -1;
        } else if (this.minor == i3) {
            i = 0;
        } else {
            i = 1;
        }
        if (i != 0) {
            number = Integer.valueOf(i);
        } else {
            number = null;
        }
        if (number != null) {
            return number.intValue();
        }
        int i4 = semanticVersion.patch;
        if (this.patch < i4) {
            i = -1;
        } else if (this.patch == i4) {
            i = 0;
        } else {
            i = 1;
        }
        if (i != 0) {
            number = Integer.valueOf(i);
        } else {
            number = null;
        }
        if (number != null) {
            return number.intValue();
        }
        // a version without pre-release identifiers ranks above one with them
        List list2 = this.preReleaseIdentifiers;
        if (list2.isEmpty() && list.isEmpty()) {
            return 0;
        }
        if (list2.isEmpty()) {
            return 1;
        }
        if (list.isEmpty()) {
            return -1;
        }
        // Compares identifiers pairwise. If one list runs out first and every shared identifier is
        // equal, the shorter list ranks lower: alpha < alpha.1.
        int max = Math.max(list2.size(), list.size());
        for (int i5 = 0; i5 < max; i5++) {
            if (i5 >= list2.size()) {
                return -1;
            }
            if (i5 >= list.size()) {
                return 1;
            }
            // For example, alpha.1 against alpha.beta: 1 is numeric and beta is text, so the
            // result is -1.
            int compareWith = ((Identifier) list2.get(i5)).compareWith((Identifier) list.get(i5));
            if (compareWith != 0) {
                return compareWith;
            }
        }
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
            // Equality needs identical identifier lists. Versions that compare as 0 only through
            // case-insensitive text are still unequal.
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
