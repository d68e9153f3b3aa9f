package util;

/** The small string and hash steps the value classes' toString and hashCode share. */
public final class AuthorityUtils {
    private AuthorityUtils() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** (acc + hash of s, 0 for null) * multiplier: one field step of a data-class hash. */
    public static int hashWithString(int acc, int multiplier, String s) {
        return (acc + (s == null ? 0 : s.hashCode())) * multiplier;
    }

    /** (acc + value) * multiplier: one int field step of a data-class hash. */
    public static int hashWithInt(int value, int acc, int multiplier) {
        return (acc + value) * multiplier;
    }
}
