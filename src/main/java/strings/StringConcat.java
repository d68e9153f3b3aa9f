package strings;

/** String joins shared by the reader's messages. */
public final class StringConcat {
    private StringConcat() {
    }

    public static String joinWithInt(String prefix, int value) {
        return prefix + value;
    }

    public static String joinThree(String a, String b, String c) {
        return a + b + c;
    }
}
