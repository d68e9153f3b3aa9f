/*
 * Pairs two mutable boolean flags with the BookShelfItem they belong to.
 */
package app.media;

public final class FlagHolder {
    public boolean flagB;
    public boolean flagC;
    public final BookShelfItem source;

    public FlagHolder(BookShelfItem source) {
        this.source = source;
    }
}
