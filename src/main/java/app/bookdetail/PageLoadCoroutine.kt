/*
 * Fetches one page of 20 books through the catalog service, reading the cache and then the network
 * on the IO dispatcher and handing each result to applyPage. Before each result is used, the
 * fragment's binding is checked, so nothing is applied after the view is gone. The loading flag
 * and the swipe-refresh spinner are reset once a request finishes.
 */
package app.bookdetail

import app.catalog.CachedPage
import app.catalog.Failure
import app.catalog.loadCachedPage
import app.catalog.Success
import app.library.model.CatalogPage
import app.library.model.QBooksBook
import kotlinx.coroutines.withContext

/**
 * Shows the cached page first (if any), then loads the page from the network unless the
 * cached copy is younger than an hour. Results for an outdated [requestId] are dropped.
 */
internal suspend fun QBooksFragment.loadPage(query: String, page: Int, cursor: String, requestId: Int, forceRefresh: Boolean, ignoreCache: Boolean) {
        val bookCatalog = app.qBooksService
        val cached = withContext(kotlinx.coroutines.Dispatchers.IO) {
                bookCatalog.loadCachedPage(page, 20, query, cursor)
            }
        if (binding != null && requestId == this@loadPage.requestId) {
            val hasCached = cached != null
            if (cached != null) {
                @Suppress("UNCHECKED_CAST")
                QBooksFragment.applyPage(this@loadPage, cached.page as CatalogPage<QBooksBook>, forceRefresh, page, requestId)
                binding!!.swipeRefresh.isRefreshing = false
                // Example: a cache written 20 minutes earlier is fresh, so a normal load stops
                // here without a network call; with ignoreCache set it goes on to the network
                // anyway.
                if (!ignoreCache && CachedPage.isFresh(cached, 3600000L)) {
                    this@loadPage.loading = false
                    return
                }
            }
            val pageResult = withContext(kotlinx.coroutines.Dispatchers.IO) {
                bookCatalog.fetchPage(page, 20, query, cursor)
            }
            if (binding != null && requestId == this@loadPage.requestId) {
                if (pageResult is Success<*>) {
                    @Suppress("UNCHECKED_CAST")
                    QBooksFragment.applyPage(this@loadPage, pageResult.value as CatalogPage<QBooksBook>, forceRefresh, page, requestId)
                } else if (pageResult is Failure) {
                    // With cached items already shown, a failure keeps them and only reports the
                    // error when ignoreCache is set.
                    if (hasCached) {
                        updateEmptyState()
                        if (ignoreCache) {
                            showErrorDialog(pageResult.message)
                        }
                    } else if (forceRefresh) {
                        showError(pageResult.message)
                    } else {
                        updateEmptyState()
                        showErrorDialog(pageResult.message)
                    }
                }
                binding!!.swipeRefresh.isRefreshing = false
                this@loadPage.loading = false
            }
        }
    }
