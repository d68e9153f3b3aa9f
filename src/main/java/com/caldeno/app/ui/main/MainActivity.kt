/*
 * Hosts the app's tabs as fragments in one container and shows one at a time by hiding the others
 * and capping their lifecycle. Bottom-navigation taps, the "open_tab" intent extra and the mini
 * reader panel all go through selectTab, then onNavItemSelected, then showTab. The content is laid
 * out edge to edge, and an insets listener pads the container and the navigation bar. Binding must
 * be assigned before any tab is selected, because selectTab reads it.
 */
package com.caldeno.app.ui.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Lifecycle
import app.ui.main.ReaderOpenTask
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.caldeno.app.R
import app.di.ApplicationProvider
import app.library.model.Book
import app.reader.databinding.MainViews
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.launch
import settings.SettingsFragment
import app.reader.BookshelfFragment
import app.books.HomeFragment
import app.bookdetail.QBooksFragment

class MainActivity : AppCompatActivity() {
	companion object {
		const val DEFAULT_VALUE = 0

		/**
		 * Trims and lowercases the name before matching, so " Library " becomes nav_my_books. A
		 * null or unknown name falls back to nav_home.
		 */
		fun resolveTabId(tabName: String?): Int {
			return when (tabName?.trim()?.lowercase()) {
				"qbooks", "calibre", "catalog", "search" -> R.id.nav_search
				"reader" -> R.id.nav_reader
				"my-books", "books", "library" -> R.id.nav_my_books
				"profile", "settings" -> R.id.nav_profile
				else -> R.id.nav_home
			}
		}
	}

	/**
	 * Holds a Lazy, so its initializer runs only on the first read of app.value.
	 */
	val app = lazy(ApplicationProvider(this, 4))
	lateinit var binding: MainViews
	var lastBook: Book? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Inflated without a parent; it is attached only by setContentView below.
		val view = layoutInflater.inflate(R.layout.activity_main, null, false)

		// Required children are looked up in layout order; the first missing one aborts
		fun <T : View> requireChild(id: Int): T =
			ViewBindings.findChildViewById<T>(view, id)
				?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

		val bottomNavigation = requireChild<BottomNavigationView>(R.id.bottom_navigation)
		val fragmentContainer = requireChild<FragmentContainerView>(R.id.main_fragment_container)
		val miniReaderAuthor = requireChild<TextView>(R.id.mini_reader_author)
		val miniReaderCover = requireChild<ImageView>(R.id.mini_reader_cover)
		val miniReaderOpen = requireChild<TextView>(R.id.mini_reader_open)
		val miniReaderPanel = requireChild<ConstraintLayout>(R.id.mini_reader_panel)
		val miniReaderProgress = requireChild<ProgressBar>(R.id.mini_reader_progress)
		val miniReaderTitle = requireChild<TextView>(R.id.mini_reader_title)

		// The layout root must be a ConstraintLayout, otherwise this cast throws
		// ClassCastException.
		binding = MainViews(
			view as ConstraintLayout,
			bottomNavigation,
			fragmentContainer,
			miniReaderAuthor,
			miniReaderCover,
			miniReaderOpen,
			miniReaderPanel,
			miniReaderProgress,
			miniReaderTitle
		)
		setContentView(binding.getRoot())

		// --- Прозрачные системные бары (единый корень для edge-to-edge) ---
		WindowCompat.setDecorFitsSystemWindows(window, false)
		window.setStatusBarColor(Color.TRANSPARENT)
		window.setNavigationBarColor(Color.TRANSPARENT)
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			window.isNavigationBarContrastEnforced = false
		}

		// Asks for dark status bar icons, since the bar itself is transparent.
		WindowInsetsControllerCompat(window, binding.root).isAppearanceLightStatusBars = true

		WindowInsetsControllerCompat(window, binding.root).isAppearanceLightNavigationBars = true

		// Base paddings are captured once, so each insets pass adds to the original values instead
		// of piling up. With a top padding of 8 and a status bar of 24, the result is 32 on every
		// pass, not 56 on the second.
		val baseFragmentTopPadding = binding.fragmentContainer.getPaddingTop()
		val baseNavBarLeft = binding.bottomNavigation.getPaddingLeft()
		val baseNavBarTop = binding.bottomNavigation.getPaddingTop()
		val baseNavBarRight = binding.bottomNavigation.getPaddingRight()
		val baseNavBarBottom = binding.bottomNavigation.getPaddingBottom()
		val baseNavMarginBottom = (binding.bottomNavigation.getLayoutParams() as ConstraintLayout.LayoutParams).bottomMargin

		ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot()) { _, insets ->
			val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			val top = systemBars.top
			val bottom = systemBars.bottom
			val left = systemBars.left
			val right = systemBars.right

			// Bottom stays 0 because the bottom inset goes to the navigation bar's padding
			// instead.
			binding.fragmentContainer.setPadding(
				left,
				baseFragmentTopPadding + top,
				right,
				0
			)

			binding.bottomNavigation.setPadding(
				baseNavBarLeft,
				baseNavBarTop,
				baseNavBarRight,
				baseNavBarBottom + bottom
			)
			// The margin is reset to its captured base, so the bottom inset is applied only once,
			// through padding.
			val navParams = binding.bottomNavigation.getLayoutParams() as ConstraintLayout.LayoutParams
			navParams.bottomMargin = baseNavMarginBottom
			binding.bottomNavigation.setLayoutParams(navParams)

			// The insets are consumed here, so children do not apply them a second time.
			WindowInsetsCompat.CONSUMED
		}
		// Triggers the first insets pass, because the listener is set after the view was attached.
		ViewCompat.requestApplyInsets(binding.getRoot())


		// Selection and reselection share one handler. Its Boolean result decides whether the
		// tapped item becomes checked.
		binding.bottomNavigation.setOnItemSelectedListener { item ->
			this@MainActivity.onNavItemSelected(item.getItemId())
		}
		binding.bottomNavigation.setOnItemReselectedListener { item ->
			this@MainActivity.onNavItemSelected(item.getItemId())
		}
		// The panel and its open button both route to the reader tab.
		binding.miniReaderPanel.setOnClickListener {
			this@MainActivity.selectTab(R.id.nav_reader)
		}
		binding.miniReaderOpenButton.setOnClickListener {
			this@MainActivity.selectTab(R.id.nav_reader)
		}

		// On a fresh start the tab comes from the "open_tab" extra; for example, "settings"
		// selects nav_profile.
		if (savedInstanceState == null) {
			val firstTab = resolveTabId(getIntent()?.getStringExtra("open_tab"))
			selectTab(firstTab)
			return
		}

		// After recreation the fragment manager restores fragments with their hidden state. If
		// none is shown, the code falls through to home.
		val managedFragments = getSupportFragmentManager().getFragments()
		val hasVisibleFragment = managedFragments.any { fragment ->
			!fragment.isHidden()
		}
		if (hasVisibleFragment) {
			// With a shown tab restored, home is only reselected while the reader is shown
			val readerFragment = getSupportFragmentManager().findFragmentByTag("reader")
			if (readerFragment == null || readerFragment.isHidden()) {
				return
			}
		}
		selectTab(R.id.nav_home)
	}

	/**
	 * setIntent makes later getIntent calls see the new extras. Without "open_tab" the current tab
	 * is left as it is.
	 */
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
		intent.getStringExtra("open_tab")?.let { selectTab(resolveTabId(it)) }
	}

	override fun onResume() {
		super.onResume()
		lifecycleScope
			.launch(block = ReaderOpenTask(this, 1))
	}

	/**
	 * Returns true for the four content tabs, so they become checked. Reader and unknown ids
	 * return false, which leaves the previously checked item highlighted.
	 */
	fun onNavItemSelected(itemId: Int): Boolean {
		when (itemId) {
			R.id.nav_home -> {
				showTab("home", TabFragmentFactory(1))
				return true
			}
			R.id.nav_search -> {
				showTab("search", TabFragmentFactory(2))
				return true
			}
			R.id.nav_reader -> {
				val fragments = getSupportFragmentManager().getFragments()
				// If no tab is shown yet, home is added first, so the container is not empty while
				// the reader task runs.
				if (fragments.isEmpty() || fragments.all { fragment -> fragment.isHidden() }) {
					showTab("home", TabFragmentFactory(0))
				}
				lifecycleScope
					.launch(block = ReaderOpenTask(this, 0))
				return false
			}
			R.id.nav_my_books -> {
				showTab("my-books", TabFragmentFactory(3))
				return true
			}
			R.id.nav_profile -> {
				showTab("profile", TabFragmentFactory(4))
				return true
			}
		}
		return false
	}

	/**
	 * When the id is already selected, onNavItemSelected is called directly. Otherwise
	 * setSelectedItemId routes through the listener. Since reader is never checked, selecting it
	 * always takes the second path.
	 */
	fun selectTab(itemId: Int) {
		if (binding.bottomNavigation.getSelectedItemId() == itemId) {
			onNavItemSelected(itemId)
			return
		}
		binding.bottomNavigation.setSelectedItemId(itemId)
	}

	/**
	 * Reuses the fragment found by tag and calls the factory only when none exists. The fragment
	 * currently shown is found as the first one that is not hidden.
	 */
	fun showTab(tag: String, factory: () -> Fragment) {
		val fragments = getSupportFragmentManager().getFragments()
		val visibleFragment = fragments.firstOrNull { fragment -> !fragment.isHidden() }

		val targetFragment = getSupportFragmentManager().findFragmentByTag(tag) ?: factory()

		// Same instance means the tab is already showing, so no transaction is built. My-books
		// still gets its refresh result.
		if (visibleFragment === targetFragment) {
			if (tag == "my-books") {
				getSupportFragmentManager().setFragmentResult("refresh_my_books_library", Bundle.EMPTY)
			}
			return
		}

		val transaction = getSupportFragmentManager()
			.beginTransaction()
			.setReorderingAllowed(true)

		if (visibleFragment != null) {
			transaction.hide(visibleFragment)
			// Hidden tabs are capped at STARTED, so only the shown tab reaches RESUMED.
			transaction.setMaxLifecycle(visibleFragment, Lifecycle.State.STARTED)
		}

		if (targetFragment.isAdded()) {
			transaction.show(targetFragment)
		} else {
			// Added under its tag so a later findFragmentByTag returns this instance.
			transaction.add(R.id.main_fragment_container, targetFragment, tag)
		}

		transaction.setMaxLifecycle(targetFragment, Lifecycle.State.RESUMED)
		transaction.commit()
		// The result is set right after commit. Under the Fragment Result API, a result with no
		// listener yet is kept until one is set for the key.
		if (tag == "my-books") {
			getSupportFragmentManager().setFragmentResult("refresh_my_books_library", Bundle.EMPTY)
		}
	}

	/**
	 * Goes through the item-selected listener, so the tab's fragment is shown as well.
	 */
	fun setSelectedTabId(itemId: Int) {
		binding.bottomNavigation.setSelectedItemId(itemId)
	}
}

/**
 * Makes a new fragment for a bottom-navigation tab each time it is called: 0 Home (put under the reader),
 * 1 Home, 2 the catalog, 3 my books, 4 the profile.
 */
class TabFragmentFactory(private val index: Int) : () -> Fragment {
    /**
     * Any index outside 0 to 3, not just 4, produces SettingsFragment.
     */
    override fun invoke(): Fragment = when (index) {
        0, 1 -> HomeFragment()
        2 -> QBooksFragment()
        3 -> BookshelfFragment()
        else -> SettingsFragment()
    }
}
