package app.reader2;

/** The page asks to show or hide the reader controls (message toggleControls). */
public final class ToggleControlsAction implements ReaderAction {
    public static final ToggleControlsAction INSTANCE = new ToggleControlsAction();

    private ToggleControlsAction() {
    }
}
