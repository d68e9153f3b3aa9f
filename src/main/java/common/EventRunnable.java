package common;

import app.reader2.OpeningAction;
import app.reader2.ReaderAction;
import app.reader2.ReaderWebController;

/**
 * Hands one page message to the controller's event bus on the UI thread. The page's shellReady
 * message (OpeningAction) first marks the page ready and sends it any book waiting in bookState.
 */
public final class EventRunnable implements Runnable {
    public final ReaderAction action;
    public final ReaderWebController controller;

    public EventRunnable(ReaderAction action, ReaderWebController controller) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public void run() {
        if (action instanceof OpeningAction) {
            controller.ready = true;
            controller.pushBookState();
        }
        controller.eventBus.invoke(action);
    }
}
