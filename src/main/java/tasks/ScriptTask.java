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

    /** The int is the index of the lambda this class stands for; only one exists. */
    public ScriptTask(ReaderWebController controller, String method, String argsJson, int lambdaIndex) {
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
