package tasks;

import app.reader2.ReaderWebController;

/**
 * Calls one function of the reading page's global object window.readerShell with arguments
 * already written as JSON literals. Nothing is sent to a renderer that has crashed.
 */
public final class ScriptTask implements Runnable {
    public final ReaderWebController controller;
    public final String method;
    public final String argsJson;

    public ScriptTask(ReaderWebController controller, String method, String argsJson) {
        this.controller = controller;
        this.method = method;
        this.argsJson = argsJson;
    }

    @Override
    public void run() {
        if (controller.rendererCrashed) {
            return;
        }
        controller.webView.evaluateJavascript(
                "window.readerShell && window.readerShell." + method + "(" + argsJson + ");", null);
    }
}
