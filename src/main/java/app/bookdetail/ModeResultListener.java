/*
 * Serves the fragment both as a fragment-result listener, which switches the catalog mode to the
 * bundle's mode string, and as a pull-to-refresh listener.
 */
package app.bookdetail;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ModeResultListener implements SwipeRefreshLayout.OnRefreshListener, FragmentResultListener {
    public final QBooksFragment owner;

    public ModeResultListener(QBooksFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onFragmentResult(String s, Bundle bundle) {
        String mode = bundle.getString("mode");
        // A missing mode falls back to "all", and the second argument is always null here.
        if (mode == null) {
            mode = "all";
        }
        owner.setCatalogMode(mode, null);
    }

    /**
     * Pull to refresh reloads the list from the catalog, bypassing the cache.
     */
    @Override
    public void onRefresh() {
        owner.loadBooks(true, true);
    }
}
