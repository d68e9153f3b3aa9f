/*
 * Holds home screen views in final fields that the constructor fills once. Nothing here inflates
 * or searches the layout, so each field is exactly the view passed in, null included.
 */
package app.books.databinding;

import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

/** The views of fragment_home that HomeFragment and its tasks use (HomeFragment looks them up). */
public final class CardViews {
    public final ConstraintLayout root;
    /**
     * catalogAll, downloadedAll and the four chip fields are typed as plain TextViews, not buttons
     * or Chips, so only TextView members are reachable through them.
     */
    public final TextView catalogAll;
    public final RecyclerView catalogRecycler;
    public final TextView chipAuthors;
    public final TextView chipBooks;
    public final TextView chipGenres;
    public final TextView chipRecommendations;
    public final TextView downloadedAll;
    public final TextView downloadedEmpty;
    public final RecyclerView downloadedRecycler;
    /**
     * The banner comes as parallel sets: covers, titles and subtitles numbered 1 to 3, and cards
     * named First, Second and Third; a change to one banner slot has to touch its card, cover,
     * title and subtitle together.
     */
    public final ImageView homeBannerCover1;
    public final ImageView homeBannerCover2;
    public final ImageView homeBannerCover3;
    public final MaterialCardView homeBannerFirst;
    public final HorizontalScrollView homeBannerScroll;
    public final MaterialCardView homeBannerSecond;
    public final TextView homeBannerSubtitle1;
    public final TextView homeBannerSubtitle2;
    public final TextView homeBannerSubtitle3;
    public final MaterialCardView homeBannerThird;
    public final TextView homeBannerTitle1;
    public final TextView homeBannerTitle2;
    public final TextView homeBannerTitle3;
    /**
     * A FrameLayout, not a text field, so it offers no text of its own.
     */
    public final FrameLayout homeSearch;

    /**
     * After root, the parameters follow the alphabetical order of the field names, so
     * homeBannerScroll sits between homeBannerFirst and homeBannerSecond; a new view belongs at
     * its alphabetical place. Runs of same-typed parameters, like the six TextViews from
     * chipAuthors to downloadedEmpty, still compile when two are swapped.
     */
    public CardViews(ConstraintLayout root, TextView catalogAll, RecyclerView catalogRecycler, TextView chipAuthors,
            TextView chipBooks, TextView chipGenres, TextView chipRecommendations, TextView downloadedAll,
            TextView downloadedEmpty, RecyclerView downloadedRecycler, ImageView homeBannerCover1,
            ImageView homeBannerCover2, ImageView homeBannerCover3, MaterialCardView homeBannerFirst,
            HorizontalScrollView homeBannerScroll, MaterialCardView homeBannerSecond, TextView homeBannerSubtitle1,
            TextView homeBannerSubtitle2, TextView homeBannerSubtitle3, MaterialCardView homeBannerThird,
            TextView homeBannerTitle1, TextView homeBannerTitle2, TextView homeBannerTitle3, FrameLayout homeSearch) {
        this.root = root;
        this.catalogAll = catalogAll;
        this.catalogRecycler = catalogRecycler;
        this.chipAuthors = chipAuthors;
        this.chipBooks = chipBooks;
        this.chipGenres = chipGenres;
        this.chipRecommendations = chipRecommendations;
        this.downloadedAll = downloadedAll;
        this.downloadedEmpty = downloadedEmpty;
        this.downloadedRecycler = downloadedRecycler;
        this.homeBannerCover1 = homeBannerCover1;
        this.homeBannerCover2 = homeBannerCover2;
        this.homeBannerCover3 = homeBannerCover3;
        this.homeBannerFirst = homeBannerFirst;
        this.homeBannerScroll = homeBannerScroll;
        this.homeBannerSecond = homeBannerSecond;
        this.homeBannerSubtitle1 = homeBannerSubtitle1;
        this.homeBannerSubtitle2 = homeBannerSubtitle2;
        this.homeBannerSubtitle3 = homeBannerSubtitle3;
        this.homeBannerThird = homeBannerThird;
        this.homeBannerTitle1 = homeBannerTitle1;
        this.homeBannerTitle2 = homeBannerTitle2;
        this.homeBannerTitle3 = homeBannerTitle3;
        // Last of the plain assignments; no check follows, so a mismatched argument shows up only
        // when that view is used.
        this.homeSearch = homeSearch;
    }
}
