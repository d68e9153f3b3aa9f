/*
 * Library filter choices set from the checked chip, with ALL as the fallback.
 */
package app.reader;

public enum LibraryFilter {
    ALL,
    READING,
    DOWNLOADED,
    FINISHED
}
