/*
 * Immutable result of validating a catalog URL: the reason, the normalized URL, the scheme and the
 * host. The allowed flag is derived from the reason. equals, hashCode and toString use only the
 * four stored inputs and leave out allowed, since it follows from reason.
 */
package app.catalog;

import kotlin.jvm.internal.Intrinsics;

public final class UrlValidation {
    public final boolean allowed;
    public final String normalizedUrl;
    public final UrlValidationReason reason;
    public final String scheme;
    public final String host;

    /**
     * normalizedUrl, scheme and host may be null, and equals and hashCode both handle that.
     */
    public UrlValidation(UrlValidationReason reason, String normalizedUrl, String scheme, String host) {
        this.reason = reason;
        this.normalizedUrl = normalizedUrl;
        this.scheme = scheme;
        this.host = host;
        this.allowed = reason == UrlValidationReason.Allowed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UrlValidation)) {
            return false;
        }
        UrlValidation that = (UrlValidation) other;
        return this.reason == that.reason && Intrinsics.areEqual(this.normalizedUrl, that.normalizedUrl) && Intrinsics.areEqual(this.scheme, that.scheme) && Intrinsics.areEqual(this.host, that.host);
    }

    @Override
    public final int hashCode() {
        // Chains reason, URL, scheme and host with a multiplier of 31, counting a null field as 0.
        int reasonHash = this.reason.hashCode() * 31;
        String url = this.normalizedUrl;
        int urlHash = (reasonHash + (url == null ? 0 : url.hashCode())) * 31;
        String scheme = this.scheme;
        int schemeHash = (urlHash + (scheme == null ? 0 : scheme.hashCode())) * 31;
        String host = this.host;
        return schemeHash + (host != null ? host.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Validation(reason=" + this.reason + ", normalizedUrl=" + this.normalizedUrl + ", scheme=" + this.scheme + ", host=" + this.host + ")";
    }
}
