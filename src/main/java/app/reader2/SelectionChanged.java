package app.reader2;

/** The page's text selection changed; a null selection means it was cleared. */
public final class SelectionChanged implements ReaderAction {
    public final ReaderSelection selection;

    public SelectionChanged(ReaderSelection selection) {
        this.selection = selection;
    }
}
