package app.catalog;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public abstract class UrlPolicy {
    public static final Set CLEARTEXT_HOSTS = j6.w_2.n0(new String[]{"localhost", "127.0.0.1", "10.0.2.2", "192.168.0.185", "m.flibusta.is", "staticm.flibusta.is"});

    public static UrlValidation validate(String url) {
        w6.g_2.e(url, "url");
        String trimmed = e7.g_2.O0(e7.g_2.M0(url).toString(), '/');
        if (e7.g_2.D0(trimmed)) {
            return new UrlValidation(UrlValidationReason.Blank, null, null, null);
        }
        Object parsed;
        try {
            parsed = new URI(trimmed);
        } catch (Throwable th) {
            parsed = android.support.v4.media.session.b_2.t(th);
        }
        URI uri = (URI) (parsed instanceof i6.c_2 ? null : parsed);
        UrlValidationReason invalidReason = UrlValidationReason.InvalidUri;
        if (uri == null) {
            return new UrlValidation(invalidReason, null, null, null);
        }
        String scheme = uri.getScheme();
        if (scheme != null) {
            // Locale.US keeps lowercasing independent of the device language, so a scheme such as
            // "HTTP" still matches in locales with special case rules, like Turkish.
            Locale locale = Locale.US;
            w6.g_2.d(locale, "US");
            String normalizedScheme = scheme.toLowerCase(locale);
            w6.g_2.d(normalizedScheme, "toLowerCase(...)");
            String host = uri.getHost();
            if (host != null) {
                // IPv6 hosts come wrapped in brackets
                String hostPart = e7.g_2.G0(e7.g_2.M0(host).toString(), "[");
                if (e7.o_2.t0(hostPart, "]", false)) {
                    hostPart = hostPart.substring(0, hostPart.length() - 1);
                    w6.g_2.d(hostPart, "substring(...)");
                }
                String normalizedHost = hostPart.toLowerCase(locale);
                w6.g_2.d(normalizedHost, "toLowerCase(...)");
                // The scheme is only checked once a host exists, so a hostless URI such as
                // "mailto:x" reports InvalidUri, not UnsupportedScheme.
                if (!normalizedScheme.equals("http") && !normalizedScheme.equals("https")) {
                    return new UrlValidation(UrlValidationReason.UnsupportedScheme, null, null, null);
                }
                // plain http is only allowed for known and local hosts
                if (!normalizedScheme.equals("http") || CLEARTEXT_HOSTS.contains(normalizedHost) || normalizedHost.equals("local") || e7.o_2.t0(normalizedHost, ".local", false)) {
                    // Only an Allowed result carries the url, scheme and host. All other results
                    // leave them null.
                    return new UrlValidation(UrlValidationReason.Allowed, trimmed, normalizedScheme, normalizedHost);
                }
                return new UrlValidation(UrlValidationReason.ExternalCleartext, null, null, null);
            }
            return new UrlValidation(invalidReason, null, null, null);
        }
        return new UrlValidation(invalidReason, null, null, null);
    }
}
