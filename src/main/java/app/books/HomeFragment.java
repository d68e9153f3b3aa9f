/*
 * Drives the home screen: onCreateView looks up every required child view into a CardViews
 * binding, onViewCreated wires two horizontal lists and ten click listeners, and onStart starts
 * the loading and observing coroutines. Featured books reach the three banner cards through
 * showFeaturedBooks, which picks up to three, moves the first into the middle card and fills
 * covers, titles and authors slot by slot. updateBook swaps in a changed book by id and renders
 * again. Coroutine jobs run in the view lifecycle scope and are also kept in fields, so onStart
 * can restart observation without duplicates and onDestroyView can cancel them all before the
 * binding is dropped.
 */
package app.books;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldeno.app.ui.main.MainActivity;
import com.google.android.material.card.MaterialCardView;

import androidx.fragment.app.Fragment;
import kotlinx.coroutines.BuildersKt;
import androidx.fragment.app.FragmentManager;

import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlin.coroutines.EmptyCoroutineContext;


import app.books.databinding.CardViews;

import androidx.fragment.app.FragmentActivity;

import kotlin.Lazy;

import kotlin.collections.CollectionsKt;




import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.reader.BookShelfAdapter;
import app.reader.ItemListAdapter;

import app.reader.ReaderActionHandler;
import app.reader.BookActionCoroutine;

import app.library.model.QBooksBook;

import app.catalog.CatalogFunction;

import app.share.ViewCompatUtils;

import app.di.ApplicationProvider;

import kotlin.jvm.internal.FunctionReferenceImpl;

import app.ordering.BookComparator;

import androidx.viewbinding.ViewBindings;

import kotlin.jvm.internal.Intrinsics;

public final class HomeFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists;
     * methods that may run later, such as showFeaturedBooks and centerMiddleBanner, check it
     * first.
     */
    public CardViews binding;
    public final Lazy app;

    public ItemListAdapter catalogAdapter;
    public BookShelfAdapter downloadedAdapter;
    /**
     * The one observation coroutine started by onStart; the previous job is cancelled before a new
     * one replaces it.
     */
    public Job observeJob;
    /**
     * Jobs here are cancelled and cleared only in onDestroyView, unlike pendingJobs, which onStart
     * also clears.
     */
    public final ArrayList launchedJobs;
    /**
     * One job per book launched by observeBooks; cancelled and cleared on every onStart and again
     * in onDestroyView.
     */
    public final ArrayList pendingJobs;
    /**
     * Books in their banner order, slot 0 to 2, as arranged by showFeaturedBooks; empty until its
     * first call.
     */
    public List<QBooksBook> featuredBooks = CollectionsKt.emptyList();

    public HomeFragment() {
        this.app = kotlin.LazyKt.lazy(new ApplicationProvider(this, 3));
        this.pendingJobs = new ArrayList();
        this.launchedJobs = new ArrayList();
    }

    /**
     * Launches one FeaturedBookRefresh coroutine per book in the view lifecycle scope and records
     * each Job in pendingJobs, so the next onStart or onDestroyView can cancel them; an empty list
     * launches nothing.
     */
    public static final void observeBooks(HomeFragment homeFragment, List<QBooksBook> books) {
        Iterator<QBooksBook> it = books.iterator();
        while (it.hasNext()) {
            homeFragment.pendingJobs.add(BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(homeFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FeaturedBookRefresh(homeFragment, it.next())));
        }
    }

    /**
     * Replaces the featured book whose id matches the given book and re-renders the banners; it
     * does nothing when the book is not currently featured.
     */
    public static final void updateBook(HomeFragment homeFragment, QBooksBook book) {
        String id = book.id;
        List<QBooksBook> list = homeFragment.featuredBooks;
        if (list.isEmpty()) {
            return;
        }
        // The first pass only checks that some featured book has this id; if none matches, the
        // method returns without rendering.
        Iterator<QBooksBook> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            if (Intrinsics.areEqual(it.next().id, id)) {
                Iterable<QBooksBook> featured = homeFragment.featuredBooks;
                // The second pass copies the list, substituting the new book for every entry with
                // a matching id; the capacity comes from the current list size.
                ArrayList updated = new ArrayList(CollectionsKt.collectionSizeOrDefault(featured, 10));
                for (QBooksBook entry : featured) {
                    if (Intrinsics.areEqual(entry.id, id)) {
                        entry = book;
                    }
                    updated.add(entry);
                }
                // The copy goes back through sorting and reordering, so if the book's sort key
                // changed it can move to another slot, and the sorted first always ends up in slot
                // 1 again.
                homeFragment.showFeaturedBooks(updated);
                return;
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Started again on every onStart and not kept in a field, so nothing here cancels it; only
        // the end of the view lifecycle scope stops it.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2) new BookLoadingTask(this, 1));
        // Cancelling the old observer and every per-book job before relaunching keeps a stop and
        // start from leaving two observers or stale refreshes running.
        Job job = this.observeJob;
        if (job != null) {
            job.cancel(null);
        }
        Iterator it = this.pendingJobs.iterator();
        while (it.hasNext()) {
            ((Job) it.next()).cancel(null);
        }
        this.pendingJobs.clear();
        this.observeJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BookActionCoroutine(this, 2));
    }

    /**
     * Hands the chosen mode to the parent FragmentManager as the result "catalog-mode", under the
     * key "mode", then switches to the search tab.
     */
    public final void setCatalogMode(String mode) {
        FragmentManager parentFragmentManager = getParentFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        // With the fragment result API, a listener registered for this key on the parent manager
        // receives the bundle; if none is registered yet, the latest result waits until one is.
        parentFragmentManager.setFragmentResult("catalog-mode", bundle);
        openSearch();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The catalog list gets two bound references to this fragment's methods, named openSearch
        // and openBookDetails; OpenSearchFunction kind 4 calls openSearch.
        this.catalogAdapter = new ItemListAdapter(
            new OpenSearchFunction(0, this, HomeFragment.class, "openSearch", "openSearch()V", 0, 0, 4),
            new ReaderActionHandler(1, this, HomeFragment.class, "openBookDetails", "openBookDetails(Lcom/caldeno/app/model/QBooksBook;)V", 0, 0, 4)
        );
        requireContext();
        // Horizontal and not reversed, so items run left to right in adapter order.
        this.binding.catalogRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        this.binding.catalogRecycler.setAdapter(this.catalogAdapter);
        // Kind 5 makes OpenSearchFunction call openMyBooks when the downloaded list asks for it.
        this.downloadedAdapter = new BookShelfAdapter(
            new ReaderActionHandler(1, this, HomeFragment.class, "openBook", "openBook(Lcom/caldeno/app/model/Book;)V", 0, 0, 5),
            null,
            new OpenSearchFunction(0, this, HomeFragment.class, "openMyBooks", "openMyBooks()V", 0, 0, 5),
            new CatalogFunction(1, this),
            null,
            null,
            50
        );
        requireContext();
        this.binding.downloadedRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        this.binding.downloadedRecycler.setAdapter(this.downloadedAdapter);
        // Each clickable view gets a HomeClickListener with its own kind number; the three banner
        // cards take 0 to 2 and the search box and links take 3 to 9.
        this.binding.homeSearch.setOnClickListener(new HomeClickListener(this, 3));
        this.binding.catalogAll.setOnClickListener(new HomeClickListener(this, 4));
        this.binding.downloadedAll.setOnClickListener(new HomeClickListener(this, 5));
        this.binding.chipBooks.setOnClickListener(new HomeClickListener(this, 6));
        this.binding.chipAuthors.setOnClickListener(new HomeClickListener(this, 7));
        this.binding.chipGenres.setOnClickListener(new HomeClickListener(this, 8));
        this.binding.chipRecommendations.setOnClickListener(new HomeClickListener(this, 9));
        this.binding.homeBannerFirst.setOnClickListener(new HomeClickListener(this, 0));
        this.binding.homeBannerSecond.setOnClickListener(new HomeClickListener(this, 1));
        this.binding.homeBannerThird.setOnClickListener(new HomeClickListener(this, 2));
        // Deferred with post so the scroll view and banner cards have been laid out first; before
        // layout their positions and widths would still be zero.
        this.binding.homeBannerScroll.post(this::centerMiddleBanner);
    }

    /** Scrolls the banner strip so the middle banner, the best-ranked book, is centred. */
    private void centerMiddleBanner() {
        if (this.binding != null) {
            // Scroll offset = left edge of the middle card minus half the space left around it.
            // Example: left 620, strip width 1080, card width 600 gives 620 − (1080 − 600) / 2 =
            // 380.
            this.binding.homeBannerScroll.scrollTo(this.binding.homeBannerSecond.getLeft() - (this.binding.homeBannerScroll.getWidth() - this.binding.homeBannerSecond.getWidth()) / 2, 0);
        }
    }

    /**
     * getActivity is null once the fragment is detached; only a MainActivity host switches tabs,
     * and any other host or none makes this a no-op.
     */
    public final void openSearch() {
        FragmentActivity activity;
        FragmentActivity fragmentHost = getActivity();
        if (fragmentHost == null) {
            activity = null;
        } else {
            activity = fragmentHost;
        }
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        if (mainActivity != null) {
            mainActivity.selectTab(com.caldeno.app.R.id.nav_search);
        }
    }

    /**
     * Works like openSearch but selects the nav_my_books tab.
     */
    public final void openMyBooks() {
        FragmentActivity activity;
        FragmentActivity fragmentHost = getActivity();
        if (fragmentHost == null) {
            activity = null;
        } else {
            activity = fragmentHost;
        }
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        if (mainActivity != null) {
            mainActivity.selectTab(com.caldeno.app.R.id.nav_my_books);
        }
    }

    /**
     * Arranges and renders at most three featured books; when the view is gone it returns early
     * and leaves featuredBooks unchanged.
     */
    public final void showFeaturedBooks(List list) {
        if (this.binding == null) {
            return;
        }
        // Only the first 8 entries are candidates; they are sorted with BookComparator(5) and the
        // first 3 are kept. Example: 10 books in, entries 9 and 10 are never considered.
        List featured = CollectionsKt.take(CollectionsKt.sortedWith(CollectionsKt.take(list, 8), new BookComparator(5)), 3);
        // Put the first book into the middle banner slot.
        if (featured.size() == 2) {
            // Two books [A, B] become [B, A], so A sits in slot 1; one book or none stays as it
            // is.
            featured = CollectionsKt.listOf(new QBooksBook[]{(QBooksBook) featured.get(1), (QBooksBook) featured.get(0)});
        } else if (featured.size() == 3) {
            // Three books [A, B, C] become [B, A, C].
            featured = CollectionsKt.listOf(new QBooksBook[]{(QBooksBook) featured.get(1), (QBooksBook) featured.get(0), (QBooksBook) featured.get(2)});
        }
        // Stored before rendering, so a later updateBook searches this arranged list.
        this.featuredBooks = featured;

        // Index i of covers, titles and authors is banner slot i, the same indexing as
        // featuredBooks.
        List covers = CollectionsKt.listOf(new ImageView[]{this.binding.homeBannerCover1, this.binding.homeBannerCover2, this.binding.homeBannerCover3});
        List titles = CollectionsKt.listOf(new TextView[]{this.binding.homeBannerTitle1, this.binding.homeBannerTitle2, this.binding.homeBannerTitle3});
        List authors = CollectionsKt.listOf(new TextView[]{this.binding.homeBannerSubtitle1, this.binding.homeBannerSubtitle2, this.binding.homeBannerSubtitle3});

        // At most three books, so the index stays within 0 to 2 and every get is in range; slots
        // beyond the list size keep whatever they showed before.
        int index = 0;
        for (Object item : this.featuredBooks) {
            int next = index + 1;
            // Guards the counter against int overflow; with at most three items this branch cannot
            // run.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            QBooksBook featuredBook = (QBooksBook) item;
            ViewCompatUtils.setCoverImage((ImageView) covers.get(index), featuredBook.coverImage);
            ((TextView) titles.get(index)).setText(featuredBook.title);
            ((TextView) authors.get(index)).setText(featuredBook.author);
            index = next;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment system adds the returned view to
        // the container itself.
        View view = inflater.inflate(com.caldeno.app.R.layout.fragment_home, container, false);
        // Holds the id being looked up at each step, so whichever lookup breaks out leaves the id
        // of the missing view for the exception message.
        int missingId = com.caldeno.app.R.id.catalog_all;
        bindViews:
        {
            TextView catalogAll = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.catalog_all);
            if (catalogAll == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.catalog_recycler;
            RecyclerView catalogRecycler = (RecyclerView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.catalog_recycler);
            if (catalogRecycler == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.chip_authors;
            TextView chipAuthors = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.chip_authors);
            if (chipAuthors == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.chip_books;
            TextView chipBooks = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.chip_books);
            if (chipBooks == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.chip_genres;
            TextView chipGenres = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.chip_genres);
            if (chipGenres == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.chip_recommendations;
            TextView chipRecommendations = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.chip_recommendations);
            if (chipRecommendations == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.downloaded_all;
            TextView downloadedAll = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.downloaded_all);
            if (downloadedAll == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.downloaded_empty;
            TextView downloadedEmpty = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.downloaded_empty);
            if (downloadedEmpty == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.downloaded_recycler;
            RecyclerView downloadedRecycler = (RecyclerView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.downloaded_recycler);
            if (downloadedRecycler == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_cover_1;
            ImageView cover1 = (ImageView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_cover_1);
            if (cover1 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_cover_2;
            ImageView cover2 = (ImageView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_cover_2);
            if (cover2 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_cover_3;
            ImageView cover3 = (ImageView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_cover_3);
            if (cover3 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_first;
            MaterialCardView bannerFirst = (MaterialCardView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_first);
            if (bannerFirst == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_scroll;
            HorizontalScrollView bannerScroll = (HorizontalScrollView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_scroll);
            if (bannerScroll == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_second;
            MaterialCardView bannerSecond = (MaterialCardView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_second);
            if (bannerSecond == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_subtitle_1;
            TextView subtitle1 = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_subtitle_1);
            if (subtitle1 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_subtitle_2;
            TextView subtitle2 = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_subtitle_2);
            if (subtitle2 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_subtitle_3;
            TextView subtitle3 = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_subtitle_3);
            if (subtitle3 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_third;
            MaterialCardView bannerThird = (MaterialCardView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_third);
            if (bannerThird == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_title_1;
            TextView title1 = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_title_1);
            if (title1 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_title_2;
            TextView title2 = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_title_2);
            if (title2 == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_banner_title_3;
            TextView title3 = (TextView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_banner_title_3);
            if (title3 == null) {
                break bindViews;
            }
            // These two scroll views must exist in the layout but are not kept in the binding.
            missingId = com.caldeno.app.R.id.home_chip_scroll;
            if ((HorizontalScrollView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_chip_scroll) == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_content_scroll;
            if ((NestedScrollView) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_content_scroll) == null) {
                break bindViews;
            }
            missingId = com.caldeno.app.R.id.home_search;
            FrameLayout homeSearch = (FrameLayout) ViewBindings.findChildViewById(view, com.caldeno.app.R.id.home_search);
            if (homeSearch == null) {
                break bindViews;
            }
            // The layout root must be a ConstraintLayout; any other root type fails this cast with
            // a ClassCastException.
            ConstraintLayout root = (ConstraintLayout) view;
            // Argument order must match the CardViews constructor, since several arguments share a
            // type and a swap would still compile.
            this.binding = new CardViews(root, catalogAll, catalogRecycler, chipAuthors, chipBooks, chipGenres,
                    chipRecommendations, downloadedAll, downloadedEmpty, downloadedRecycler, cover1,
                    cover2, cover3, bannerFirst, bannerScroll, bannerSecond,
                    subtitle1, subtitle2, subtitle3, bannerThird, title1,
                    title2, title3, homeSearch);
            return root;
        }
        // Reached only by a break; the message names the resource of the first required view that
        // was not found.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroyView() {
        // Every tracked job is cancelled before the binding is cleared, so none of them is left
        // running once the view is gone.
        Job job = this.observeJob;
        if (job != null) {
            job.cancel(null);
        }
        Iterator it = this.pendingJobs.iterator();
        while (it.hasNext()) {
            ((Job) it.next()).cancel(null);
        }
        this.pendingJobs.clear();
        Iterator launched = this.launchedJobs.iterator();
        while (launched.hasNext()) {
            ((Job) launched.next()).cancel(null);
        }
        this.launchedJobs.clear();
        // Cleared only after the jobs are cancelled; any callback still queued, such as the posted
        // banner centring, then sees null and returns early.
        this.binding = null;
        // The superclass call comes last, after this fragment's own cleanup.
        super.onDestroyView();
    }
}

/** A bound reference to one of Home's actions without arguments: kind 4 openSearch, kind 5 openMyBooks. */
final class OpenSearchFunction extends FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    /**
     * invoke checks only for 4; any other kind, not just 5, calls openMyBooks.
     */
    public final int kind;

    OpenSearchFunction(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int implFlags, int kind) {
        // The receiver kept by FunctionReferenceImpl is read back in invoke and cast to
        // HomeFragment, so it must be the fragment.
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        HomeFragment fragment = (HomeFragment) this.receiver;
        if (this.kind == 4) {
            fragment.openSearch();
        } else {
            fragment.openMyBooks();
        }
        // Function0 must return a value, so Unit stands for no result.
        return kotlin.Unit.INSTANCE;
    }
}
