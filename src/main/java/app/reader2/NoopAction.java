package app.reader2;

/** A page navigation happened; nothing to do (message navigation). */
public final class NoopAction implements ReaderAction {
    public static final NoopAction INSTANCE = new NoopAction();

    private NoopAction() {
    }
}
