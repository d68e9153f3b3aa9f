/*
 * Holds the nine views of the main screen in public final fields that the constructor sets once.
 * Callers read the fields directly. Apart from the root, the views form the bottom navigation bar,
 * the fragment container, and a mini reader panel with cover, title, author, progress bar and an
 * open button.
 */
package app.reader.databinding;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The views of activity_main that MainActivity and its helpers use (MainActivity looks them up). */
public final class MainViews {
    public final ConstraintLayout root;
    public final BottomNavigationView bottomNavigation;
    public final FragmentContainerView fragmentContainer;
    public final TextView miniReaderAuthor;
    public final ImageView miniReaderCover;
    public final TextView miniReaderOpenButton;
    public final ConstraintLayout miniReaderPanel;
    public final ProgressBar miniReaderProgress;
    public final TextView miniReaderTitle;

    /**
     * Arguments bind by position only, so swapping two of the same type, such as the TextViews or
     * the two ConstraintLayouts, still compiles but wires the wrong view. mainFragmentContainer
     * fills fragmentContainer, and miniReaderOpen fills miniReaderOpenButton.
     */
    public MainViews(ConstraintLayout root, BottomNavigationView bottomNavigation, FragmentContainerView mainFragmentContainer,
            TextView miniReaderAuthor, ImageView miniReaderCover, TextView miniReaderOpen, ConstraintLayout miniReaderPanel,
            ProgressBar miniReaderProgress, TextView miniReaderTitle) {
        this.root = root;
        this.bottomNavigation = bottomNavigation;
        this.fragmentContainer = mainFragmentContainer;
        this.miniReaderAuthor = miniReaderAuthor;
        this.miniReaderCover = miniReaderCover;
        this.miniReaderOpenButton = miniReaderOpen;
        this.miniReaderPanel = miniReaderPanel;
        this.miniReaderProgress = miniReaderProgress;
        this.miniReaderTitle = miniReaderTitle;
    }

    /**
     * Returns the same object as the public root field.
     */
    public ConstraintLayout getRoot() {
        return root;
    }
}
