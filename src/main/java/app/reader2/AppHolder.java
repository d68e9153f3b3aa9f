/*
 * Wraps one application object in a final field set at construction.
 */
package app.reader2;

import com.caldeno.app.CaldenoApplication;

public final class AppHolder {
    public final CaldenoApplication app;

    public AppHolder(CaldenoApplication app) {
        this.app = app;
    }
}
