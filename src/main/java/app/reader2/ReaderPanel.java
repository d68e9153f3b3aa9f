package app.reader2;

/**
 * Declaration order fixes ordinal() values, so reordering changes them.
 */
public enum ReaderPanel {
    TOC,
    BOOKMARKS,
    QUOTES
}
