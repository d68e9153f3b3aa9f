package app.reader2;

/** The page shell has loaded (message shellReady). */
public final class OpeningAction implements ReaderAction {
    public static final OpeningAction INSTANCE = new OpeningAction();

    private OpeningAction() {
    }
}
