/*
 * StatusCallback that reports a status code for the owner's key, with jobPriority.b(true) as
 * payload. Mode 0 calls setStatus, and any other mode calls setStatusAll with a trailing true.
 */
package app.media;

import android.os.RemoteException;

public final class StatusWriter implements StatusCallback {
    @Override
    public final void writeStatus(RemoteReceiver receiver, int statusCode) throws RemoteException {
        if (mode == 0) {
            receiver.setStatus(owner.key, statusCode, jobPriority.b(true));
        } else {
            receiver.setStatusAll(owner.key, statusCode, jobPriority.b(true), true);
        }
    }
    public final BookState owner;
    public final j1.j0_2 jobPriority;
    public final int mode;

    public StatusWriter(BookState owner, j1.j0_2 jobPriority, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.jobPriority = jobPriority;
    }
}
