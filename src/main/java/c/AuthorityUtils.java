package c;

/**
 * Helpers of the library models' toString and hashCode: string appends and the 31-multiplier hash
 * steps, null-safe.
 */
public final class AuthorityUtils {
    private AuthorityUtils() {
    }

    public static void appendFields(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a).append(b).append(c).append(d);
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static int hashString(int result, int multiplier, String value) {
        return (result + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    public static int hashInt(int value, int result, int multiplier) {
        return (result + value) * multiplier;
    }
}
