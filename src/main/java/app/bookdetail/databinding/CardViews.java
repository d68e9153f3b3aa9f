/*
 * Holds views of the catalog tab in final fields, so they are reached without new lookups. It
 * performs no lookup itself: the constructor stores exactly what it is given, null included, and
 * nothing is checked or replaced later.
 */
package app.bookdetail.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Views of R.layout.fragment_qbooks_library, the catalog tab; QBooksFragment looks them up.
 */
public final class CardViews {
    public final LinearLayout root;
    public final MaterialButton catalogModeButton;
    /**
     * Typed as a TextView rather than a MaterialButton, like refreshCatalogButton, so only
     * TextView members are reachable through this field; changing the view's type in the layout
     * means changing this field and its constructor parameter together.
     */
    public final TextView catalogSettingsButton;
    public final MaterialCardView emptyResultsCard;
    public final TextView emptyResultsDetailText;
    public final MaterialCardView errorCard;
    public final MaterialButton errorSettingsButton;
    public final TextView errorText;
    /**
     * The six genre chips are separate fields, not a list, so code that treats them alike has to
     * name each one.
     */
    public final Chip genreDetective;
    public final Chip genreFantasy;
    public final Chip genreFantasyMagic;
    public final Chip genreHistory;
    public final Chip genreRomance;
    public final Chip genreScience;
    public final MaterialCardView notConfiguredCard;
    public final MaterialButton openSettingsButton;
    public final LinearLayout qbooksActionsRow;
    public final RecyclerView recyclerView;
    public final TextView refreshCatalogButton;
    public final MaterialButton retryButton;
    public final MaterialCardView searchCard;
    public final TextInputEditText searchInput;
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * After root, the parameters follow the alphabetical order of the field names, e.g. searchCard
     * before searchInput before swipeRefresh, so a new view belongs at its alphabetical place.
     * Same-typed neighbours such as the genre chips are not told apart by the compiler, so a
     * swapped pair compiles and binds the wrong view.
     */
    public CardViews(LinearLayout root, MaterialButton catalogModeButton, TextView catalogSettingsButton, MaterialCardView emptyResultsCard,
            TextView emptyResultsDetailText, MaterialCardView errorCard, MaterialButton errorSettingsButton, TextView errorText,
            Chip genreDetective, Chip genreFantasy, Chip genreFantasyMagic, Chip genreHistory, Chip genreRomance,
            Chip genreScience, MaterialCardView notConfiguredCard, MaterialButton openSettingsButton,
            LinearLayout qbooksActionsRow, RecyclerView recyclerView, TextView refreshCatalogButton,
            MaterialButton retryButton, MaterialCardView searchCard, TextInputEditText searchInput,
            SwipeRefreshLayout swipeRefresh) {
        this.root = root;
        this.catalogModeButton = catalogModeButton;
        this.catalogSettingsButton = catalogSettingsButton;
        this.emptyResultsCard = emptyResultsCard;
        this.emptyResultsDetailText = emptyResultsDetailText;
        this.errorCard = errorCard;
        this.errorSettingsButton = errorSettingsButton;
        this.errorText = errorText;
        this.genreDetective = genreDetective;
        this.genreFantasy = genreFantasy;
        this.genreFantasyMagic = genreFantasyMagic;
        this.genreHistory = genreHistory;
        this.genreRomance = genreRomance;
        this.genreScience = genreScience;
        this.notConfiguredCard = notConfiguredCard;
        this.openSettingsButton = openSettingsButton;
        this.qbooksActionsRow = qbooksActionsRow;
        this.recyclerView = recyclerView;
        this.refreshCatalogButton = refreshCatalogButton;
        this.retryButton = retryButton;
        this.searchCard = searchCard;
        this.searchInput = searchInput;
        // No field is reassigned after this point, so replacing a view means building a new
        // CardViews.
        this.swipeRefresh = swipeRefresh;
    }
}
