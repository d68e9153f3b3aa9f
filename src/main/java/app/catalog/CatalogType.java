/*
 * Three catalog kinds, UNKNOWN among them; the constants carry no data.
 */
package app.catalog;

public enum CatalogType {
    UNKNOWN,
    QBOOKS,
    OPDS
}
