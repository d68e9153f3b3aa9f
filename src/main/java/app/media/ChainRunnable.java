/*
 * Runnable with two steps chosen by kind. Kind 0 stores the fragment on the BookShelfItem,
 * attaches it if the item is already attached, then posts a kind 1 ChainRunnable together with
 * ShelfTask 0. Any other kind refreshes the fragment only when the item's field i holds a g6.a_2.
 */
package app.media;

public final class ChainRunnable implements Runnable {
    public final int kind;
    public final BookShelfItem owner;
    public final LibraryFragment callback;

    public ChainRunnable(BookShelfItem owner, LibraryFragment callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                {
                    // The item is used here through its g6.p_2 type to read field i.
                    g6.p_2 step = owner;
                    LibraryFragment fragment = callback;
                    if (step.i instanceof g6.a_2) {
                        fragment.refresh();
                    }
                    break;
                }
            case 0:
                {
                    BookShelfItem m = owner;
                    m.fragment = callback;
                    if (m.attached) {
                        m.attach(callback);
                    }
                    // The follow-up step and the ShelfTask are queued, not run here.
                    m.post(new ChainRunnable(m, callback, 1), new ShelfTask(0, m));
                    break;
                }
        }
    }
}
