package gesture;

/**
 * Counts a second tap that comes within 300 ms of the previous one (the touch listener keeps the
 * timing fields) and then runs its action.
 */
public final class DoubleTapDetector {
    public long lastTapTime;
    public boolean awaitingSecondTap;
    public final Runnable onDoubleTap;

    public DoubleTapDetector(Runnable onDoubleTap) {
        this.onDoubleTap = onDoubleTap;
    }

    public void dispatchTap() {
        if (awaitingSecondTap) {
            awaitingSecondTap = false;
            onDoubleTap.run();
        }
    }
}
