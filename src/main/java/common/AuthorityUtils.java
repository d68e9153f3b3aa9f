package common;

/**
 * Shared pieces of the reader value types' hashCode and toString: the 31-multiplier hash steps
 * (null-safe for strings) and the string appends.
 */
public final class AuthorityUtils {
    private AuthorityUtils() {
    }

    /** (acc + hash(value)) * multiplier. */
    public static int combineHash(int value, int acc, int multiplier) {
        return (acc + Integer.hashCode(value)) * multiplier;
    }


    /** (acc + hash(value)) * multiplier, a null value hashing as 0. */
    public static int hashCombine(int acc, int multiplier, String value) {
        return (acc + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    public static String formatInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String format(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    public static String closeBuilder(StringBuilder sb, String value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }


    public static String concat(String a, String b) {
        return a + b;
    }
}
