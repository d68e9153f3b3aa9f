/*
 * StatusCallback that sends a list to a RemoteReceiver. writeStatus turns each j1.j0_2 item into
 * b(true) and adds them to a b6 builder, then passes the wrapped result to setList with the
 * owner's key, the result code, afterIndex and durationMs.
 */
package app.media;

import android.os.RemoteException;

import java.util.List;

public final class ListWriter implements StatusCallback {
    public final BookState owner;
    public final List<j1.j0_2> items;
    public final int afterIndex;
    public final long durationMs;

    public ListWriter(BookState owner, List<j1.j0_2> items, int afterIndex, long durationMs) {
        this.owner = owner;
        this.items = items;
        this.afterIndex = afterIndex;
        this.durationMs = durationMs;
    }

    @Override
    public final void writeStatus(RemoteReceiver receiver, int resultCode) throws RemoteException {
        SessionKey k = owner.key;

        b6.j0_2 builder = b6.m0_2.i();
        // Items are added in list order, one b(true) call each.
        for (int i = 0; i < items.size(); i++) {
            j1.j0_2 item = items.get(i);
            builder.c(item.b(true));
        }
        b6.w1_2 pb = builder.f();
        receiver.setList(k, resultCode, new j1.g_2(pb), afterIndex, durationMs);
    }
}
