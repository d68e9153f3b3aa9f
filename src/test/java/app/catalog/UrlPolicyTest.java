/*
 * Checks which UrlValidationReason UrlPolicy.validateUrl gives each kind of address, and how an
 * allowed address is normalised.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlPolicyTest {
    @Test
    public void sortsAddressesByTheirRuleBranch() {
        // A lone slash counts as blank once trimmed. Cleartext http is allowed for nas.local and
        // localhost here, but not for a public host, nor for the IPv6 loopback literal [::1].
        assertEquals(UrlValidationReason.Blank, UrlPolicy.validateUrl("  / ").reason);
        assertEquals(UrlValidationReason.InvalidUri, UrlPolicy.validateUrl("http://bad host/opds").reason);
        assertEquals(UrlValidationReason.InvalidUri, UrlPolicy.validateUrl("mailto:reader").reason);
        assertEquals(UrlValidationReason.UnsupportedScheme, UrlPolicy.validateUrl("ftp://books.example/opds").reason);
        assertEquals(UrlValidationReason.ExternalCleartext, UrlPolicy.validateUrl("http://books.example/opds").reason);
        assertEquals(UrlValidationReason.Allowed, UrlPolicy.validateUrl("https://books.example/opds").reason);
        assertEquals(UrlValidationReason.Allowed, UrlPolicy.validateUrl("http://nas.local:8080/opds").reason);
        assertEquals(UrlValidationReason.ExternalCleartext, UrlPolicy.validateUrl("http://[::1]/opds").reason);
    }

    @Test
    public void allowedAddressesAreTrimmedAndLowerCased() {
        // normalizedUrl is only trimmed and stripped of trailing slashes, keeping its case, while
        // scheme and host are lower-cased. A refused address gets no normalizedUrl.
        UrlValidation local = UrlPolicy.validateUrl(" HTTP://LocalHost:8080/opds// ");
        assertEquals("HTTP://LocalHost:8080/opds", local.normalizedUrl);
        assertEquals("http", local.scheme);
        assertEquals("localhost", local.host);
        assertEquals(null, UrlPolicy.validateUrl("http://books.example").normalizedUrl);
    }
}
