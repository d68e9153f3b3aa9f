package app.catalog;

/** The outcome of a catalog request: a {@link Success} with its value or a {@link Failure} with a message for the user. */
public abstract class CatalogResult {
}
