package app.bookdetail;

import android.view.View;

import app.audiobook.listeners.AudioBookDialogListener;

import d1.a0_2;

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
                // Mode keys and dialog labels are parallel arrays. The label at each index must
                // match the key at that index.
                final String[] items = {"all", "genres", "authors", "new", "selection", "favorites"};
                a0_2 parent = owner;
                i.f builder = new g5.b_2(parent.M());
                i.b_2 params = (i.b_2) builder.k;
                params.d = "Раздел каталога";
                AudioBookDialogListener targetListener = new AudioBookDialogListener(parent, items, 1 );
                CharSequence[] selector = new String[]{"Все книги", "Жанры", "Авторы", "Новинки", "Подборка из каталога", "Избранное"};
                params.l = selector;
                params.n = targetListener;
                builder.k();
                return;
            // Kinds 3 and 4 call loadBooks(true, true) and kinds 0 to 2 open the profile. Any
            // other kind shows the section picker.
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
