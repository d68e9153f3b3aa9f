/*
 * Checks a user-supplied URL and returns a UrlValidation holding a reason and, only when allowed,
 * the trimmed URL with its lowercased scheme and host. The input is trimmed, parsed with
 * java.net.URI, and must have both a scheme and a host. Only http and https pass, and plain http
 * passes only for listed hosts or local names.
 */
package app.catalog;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class UrlPolicy {
    /**
     * Hosts are matched exactly after lowercasing and bracket removal, so subdomains of a listed
     * host are not covered.
     */
    public static final Set CLEARTEXT_HOSTS = SetsKt.setOf(new String[]{"localhost", "127.0.0.1", "10.0.2.2", "192.168.0.185", "m.flibusta.is", "staticm.flibusta.is"});

    public static UrlValidation validateUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        String trimmed = StringsKt.trimEnd(StringsKt.trim(url).toString(), '/');
        if (StringsKt.isBlank(trimmed)) {
            return new UrlValidation(UrlValidationReason.Blank, null, null, null);
        }
        Object parsed;
        try {
            parsed = new URI(trimmed);
        } catch (Throwable th) {
            parsed = ResultKt.createFailure(th);
        }
        // A malformed string makes the URI constructor throw; the failure is mapped to null and
        // reported as InvalidUri instead of propagating.
        URI uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        UrlValidationReason invalidReason = UrlValidationReason.InvalidUri;
        if (uri == null) {
            return new UrlValidation(invalidReason, null, null, null);
        }
        // A relative reference such as "a.org" has no scheme and ends as InvalidUri.
        String scheme = uri.getScheme();
        if (scheme != null) {
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "US");
            String normalizedScheme = scheme.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(normalizedScheme, "toLowerCase(...)");
            String host = uri.getHost();
            if (host != null) {
                // IPv6 hosts come wrapped in brackets
                String hostPart = StringsKt.removePrefix(StringsKt.trim(host).toString(), "[");
                if (StringsKt.endsWith(hostPart, "]", false)) {
                    hostPart = hostPart.substring(0, hostPart.length() - 1);
                    Intrinsics.checkNotNullExpressionValue(hostPart, "substring(...)");
                }
                String normalizedHost = hostPart.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(normalizedHost, "toLowerCase(...)");
                // The scheme is checked only once a host exists, so a hostless URL yields
                // InvalidUri rather than UnsupportedScheme.
                if (!normalizedScheme.equals("http") && !normalizedScheme.equals("https")) {
                    return new UrlValidation(UrlValidationReason.UnsupportedScheme, null, null, null);
                }
                // plain http is only allowed for known and local hosts
                if (!normalizedScheme.equals("http") || CLEARTEXT_HOSTS.contains(normalizedHost) || normalizedHost.equals("local") || StringsKt.endsWith(normalizedHost, ".local", false)) {
                    // The returned URL keeps the original letter case of the trimmed input.
                    return new UrlValidation(UrlValidationReason.Allowed, trimmed, normalizedScheme, normalizedHost);
                }
                return new UrlValidation(UrlValidationReason.ExternalCleartext, null, null, null);
            }
            return new UrlValidation(invalidReason, null, null, null);
        }
        return new UrlValidation(invalidReason, null, null, null);
    }
}
