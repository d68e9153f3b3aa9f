/*
 * Holds one reference to each view of the bookshelf layout that the fragment works with; every
 * field is final and set once in the constructor. Code that can outlive the view, such as
 * loadQBooksShelf, AudioBookProgressReceiver and the cover job in ReaderCoroutine, checks the
 * fragment's binding for null before it uses these fields.
 */
package app.reader.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Views of R.layout.fragment_bookshelf ("my books"); BookshelfFragment looks them up in onCreateView.
 */
public final class FragmentBookshelfBinding {
    public final NestedScrollView root;
    public final RecyclerView booksRecycler;
    public final TextInputEditText booksSearchInput;
    public final MaterialCardView bookshelfPanel;
    public final MaterialButton clearLibrarySearchButton;
    public final TextView continueAuthor;
    public final ImageView continueCover;
    public final MaterialButton continueOpenButton;
    public final TextView continueProgress;
    public final MaterialCardView continueReadingCard;
    public final TextView continueTitle;
    public final MaterialCardView emptyLibraryCard;
    public final MaterialCardView emptySearchCard;
    public final TextView emptySearchDetailText;
    public final TextView headerSearchButton;
    public final ChipGroup libraryFilterGroup;
    public final TextView localShelfAllButton;
    public final TextView qbooksAllButton;
    public final RecyclerView qbooksHomeRecycler;
    /**
     * loadQBooksShelf makes this section visible once the catalog strip shows either books or a
     * status card. It leaves the section untouched while no catalog address is set.
     */
    public final LinearLayout qbooksHomeSection;

    /**
     * Arguments are stored as given, in the same order as the fields, with no null checks, so a
     * missing view only shows up when its field is first used.
     */
    public FragmentBookshelfBinding(NestedScrollView root, RecyclerView booksRecycler, TextInputEditText booksSearchInput,
            MaterialCardView bookshelfPanel, MaterialButton clearLibrarySearchButton, TextView continueAuthor,
            ImageView continueCover, MaterialButton continueOpenButton, TextView continueProgress,
            MaterialCardView continueReadingCard, TextView continueTitle, MaterialCardView emptyLibraryCard,
            MaterialCardView emptySearchCard, TextView emptySearchDetailText, TextView headerSearchButton,
            ChipGroup libraryFilterGroup, TextView localShelfAllButton, TextView qbooksAllButton,
            RecyclerView qbooksHomeRecycler, LinearLayout qbooksHomeSection) {
        this.root = root;
        this.booksRecycler = booksRecycler;
        this.booksSearchInput = booksSearchInput;
        this.bookshelfPanel = bookshelfPanel;
        this.clearLibrarySearchButton = clearLibrarySearchButton;
        this.continueAuthor = continueAuthor;
        this.continueCover = continueCover;
        this.continueOpenButton = continueOpenButton;
        this.continueProgress = continueProgress;
        this.continueReadingCard = continueReadingCard;
        this.continueTitle = continueTitle;
        this.emptyLibraryCard = emptyLibraryCard;
        this.emptySearchCard = emptySearchCard;
        this.emptySearchDetailText = emptySearchDetailText;
        this.headerSearchButton = headerSearchButton;
        this.libraryFilterGroup = libraryFilterGroup;
        this.localShelfAllButton = localShelfAllButton;
        this.qbooksAllButton = qbooksAllButton;
        this.qbooksHomeRecycler = qbooksHomeRecycler;
        this.qbooksHomeSection = qbooksHomeSection;
    }
}
