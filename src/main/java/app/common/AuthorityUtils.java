package app.common;

/** Small text helpers of the shelf's labels. */
public final class AuthorityUtils {
    private AuthorityUtils() {
    }

    /** The number between a prefix and a suffix, e.g. wrap(40, "Создание · ", "%") gives "Создание · 40%". */
    public static String wrap(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
