package app.catalog;

import kotlin.jvm.internal.Intrinsics;

public final class UrlValidation {
    public final boolean allowed;
    public final String normalizedUrl;
    public final UrlValidationReason reason;
    public final String scheme;
    public final String host;

    public UrlValidation(UrlValidationReason reason, String normalizedUrl, String scheme, String host) {
        this.reason = reason;
        this.normalizedUrl = normalizedUrl;
        this.scheme = scheme;
        this.host = host;
        this.allowed = reason == UrlValidationReason.Allowed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UrlValidation)) {
            return false;
        }
        UrlValidation urlValidation = (UrlValidation) obj;
        return this.reason == urlValidation.reason && Intrinsics.areEqual(this.normalizedUrl, urlValidation.normalizedUrl) && Intrinsics.areEqual(this.scheme, urlValidation.scheme) && Intrinsics.areEqual(this.host, urlValidation.host);
    }

    @Override
    public final int hashCode() {
        int hashCode = this.reason.hashCode() * 31;
        String str = this.normalizedUrl;
        int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.scheme;
        int hashCode3 = (hashCode2 + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.host;
        return hashCode3 + (str3 != null ? str3.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Validation(reason=" + this.reason + ", normalizedUrl=" + this.normalizedUrl + ", scheme=" + this.scheme + ", host=" + this.host + ")";
    }
}
