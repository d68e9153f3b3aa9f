package app.common

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import app.bookdetail.QBooksFragment
import app.bookdetail.delayThenLoad
import app.reader.BookshelfFragment
import kotlinx.coroutines.launch

/**
 * Search-as-you-type for a search field. Kind 0: the "my books" shelf, filtered at once. Kind 1: the catalog tab, where each change restarts a short wait before the
 * catalog search (QBooksFragment.searchJob, which setCatalogMode cancels after clearing the field).
 */
class SearchTextWatcher(private val kind: Int, private val owner: Any) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            0 -> (owner as BookshelfFragment).applyFilters()
            1 -> {
                val fragment = owner as QBooksFragment
                fragment.searchJob?.cancel()
                fragment.searchJob = fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.delayThenLoad() }
            }
        }
    }
}
