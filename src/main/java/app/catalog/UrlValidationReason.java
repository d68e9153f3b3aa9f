/*
 * Possible outcomes of a catalog URL check; only Allowed makes UrlValidation.allowed true.
 */
package app.catalog;

public enum UrlValidationReason {
    Allowed,
    Blank,
    InvalidUri,
    UnsupportedScheme,
    ExternalCleartext;

    UrlValidationReason() {
    }
}
