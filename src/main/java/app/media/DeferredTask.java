/*
 * Deferred work item whose fields are read according to kind. Kind 0 dispatches a SessionEntry
 * through the SessionHost only while position still equals host.sequence. Any other kind pushes a
 * list of items into the library host's presenter, replacing all of them when position is -1 and
 * inserting at position otherwise, then applies the ResultPayload.
 */
package app.media;

import android.util.SparseBooleanArray;

import app.library.LibraryController;

import java.util.List;

public final class DeferredTask implements Runnable {

    public final int kind;
    public final Object target;
    public final int position;
    public final Object data;
    public final Object extra;

    public DeferredTask(Object target, int position, Object data, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    SessionHost host = (SessionHost) target;
                    SessionEntry entry = (SessionEntry) data;
                    o.n_2 options = (o.n_2) extra;
                    // Stale tasks do nothing. Example: a task made with position 5 is skipped if
                    // sequence has moved to 6 by the time it runs.
                    if (position == host.sequence) {
                        host.dispatch(entry, options, host.buildFlags(false));
                    }
                    break;
                }
            default:
                {
                    LibraryController controller = (LibraryController) target;
                    List items = (List) data;
                    ResultPayload result = (ResultPayload) extra;

                    LibraryHost libraryHost = (LibraryHost) controller.owner;
                    ListPresenter ui = libraryHost.ui;
                    // -1 marks a full replacement; any other value is an insertion index.
                    if (position == -1) {
                        ui.adapter.replaceAll(items);
                    } else {
                        ui.adapter.insertAt(position, items);
                    }
                    SparseBooleanArray expanded = new SparseBooleanArray();
                    expanded.append(20, true);
                    Object defaults = j1.w0_2.b;
                    // Applied after the adapter change.
                    ui.applyResult(result);
                    break;
                }
        }
    }
}
