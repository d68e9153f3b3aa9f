package app.update2;

/**
 * Holds the update server's address. Every instance is equal to every other, and hashCode is a constant to match.
 */
public final class UpdateConfig {
    public static final String DEFAULT_BASE_URL = "https://updates.example";
    /** The server's base address: the "UpdateServerUrl" setting, https://updates.example by default. */
    public final String baseUrl;

    public UpdateConfig(String baseUrl) {
        this.baseUrl = baseUrl == null || baseUrl.trim().isEmpty() ? DEFAULT_BASE_URL : baseUrl.trim();
    }

    /** The manifest of the latest release of this app's stable Android channel. */
    public final String manifestUrl() {
        return kotlin.text.StringsKt.trimEnd(baseUrl, new char[]{'/'}) + "/api/apps/caldeno-kotlin/releases/latest?platform=android&channel=stable";
    }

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
        // Only the base address is read from a field; the rest is fixed text.
        return "ArgusUpdateConfig(baseUrl=" + baseUrl + ", slug=caldeno-kotlin, platform=android, channel=stable)";
    }
}
