/*
 * Switches the owning fragment to genres mode, passing the name that genreName returns for the
 * index captured at construction.
 */
package app.bookdetail;

import android.view.View;

public final class GenreClickListener implements View.OnClickListener {
    public final int genreIndex;
    public final QBooksFragment owner;

    public GenreClickListener(QBooksFragment owner , int genreIndex) {
        this.owner = owner;
        this.genreIndex = genreIndex;
    }

    @Override
    public final void onClick(View v) {
        owner.setCatalogMode("genres", owner.genreName(genreIndex));
    }
}
