/*
 * Reloads the catalog with flags true and false on any editor action from the search field,
 * whatever its id, and always consumes the action by returning true.
 */
package app.bookdetail;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final QBooksFragment owner;

    public SearchEditorListener(QBooksFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        owner.loadBooks(true, false);
        return true;
    }
}
