package app.update2;

/**
 * Holds no state. Every instance is equal to every other, and hashCode is a constant to match.
 */
public final class UpdateConfig {

    public final boolean equals(Object obj) {
        if (this == obj || (obj instanceof UpdateConfig)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return 1061839299;
    }

    public final String toString() {
        // The values shown here are fixed text, not read from fields.
        return "ArgusUpdateConfig(baseUrl=https://updates.example, slug=caldeno-kotlin, platform=android, channel=stable)";
    }
}
