/*
 * Handles clicks on catalog screen controls by kind: 0 to 2 open the profile, 3 and 4 reload with
 * the same flags as pull to refresh, and any other kind shows a catalog section picker dialog.
 */
package app.bookdetail;

import android.view.View;

import app.audiobook.listeners.AudioBookDialogListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class CatalogClickListener implements View.OnClickListener {
    public final int kind;
    public final QBooksFragment owner;

    public CatalogClickListener(QBooksFragment owner , int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        switch (kind) {
            default:
                // The dialog reports the index of the picked label, so items and the label array
                // below must keep the same order and length. Example: the fourth label lines up
                // with "new". items is handed to the listener with 1.
                final String[] items = {"all", "genres", "authors", "new", "selection", "favorites"};
                QBooksFragment parent = owner;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(parent.requireContext());
                builder.setTitle("Раздел каталога");
                AudioBookDialogListener targetListener = new AudioBookDialogListener(parent, items, 1 );
                CharSequence[] selector = new String[]{"Все книги", "Жанры", "Авторы", "Новинки", "Подборка из каталога", "Избранное"};
                builder.setItems(selector, targetListener);
                builder.show();
                return;
            case 3:
            case 4:
                owner.loadBooks(true, true);
                break;
            case 2:
            case 1:
            case 0:
                owner.openProfile();
        }
    }
}
