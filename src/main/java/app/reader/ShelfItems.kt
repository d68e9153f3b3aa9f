package app.reader

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.library.model.AudioBook
import app.library.model.Book
import app.library.model.QBooksBook
import app.reader.databinding.ItemBookBinding
import app.reader.databinding.ItemBookmarkBinding
import app.reader.databinding.ItemReadingNoteBinding
import app.reader.databinding.ItemQbooksShelfBookBinding
import app.reader.databinding.ItemQbooksShelfStatusBinding
import com.google.android.material.card.MaterialCardView

/** One card of the "my books" shelf. With stable ids on, books keep their own ids and audiobooks take negative ones. */
sealed class ListItem(@JvmField val id: Long)

class BookItem(@JvmField val book: Book) : ListItem(book.id)

class DownloadItem(@JvmField val audioBook: AudioBook, @JvmField val cover: ByteArray?) : ListItem(-audioBook.id - 1)

/** One card of a catalog strip (ItemListAdapter mode 0); [key] tells the diff which cards are the same. */
sealed class ShelfItem {
    abstract fun key(): Any
}

data class ShelfBookItem(@JvmField val book: QBooksBook) : ShelfItem() {
    override fun key(): Any = "book:" + book.id
}

data class ShelfStatusItem(@JvmField val title: String, @JvmField val detail: String) : ShelfItem() {
    override fun key(): Any = "status"
}

class BookViewHolder(@JvmField val adapter: BookShelfAdapter, @JvmField val binding: ItemBookBinding) :
    RecyclerView.ViewHolder(binding.root)

class ShelfAddViewHolder(@JvmField val adapter: BookShelfAdapter, @JvmField val binding: MaterialCardView) :
    RecyclerView.ViewHolder(binding)

class ShelfBookViewHolder(@JvmField val adapter: ItemListAdapter, @JvmField val binding: ItemQbooksShelfBookBinding) :
    RecyclerView.ViewHolder(binding.root)

class ShelfStatusViewHolder(@JvmField val adapter: ItemListAdapter, @JvmField val binding: ItemQbooksShelfStatusBinding) :
    RecyclerView.ViewHolder(binding.root)

/** A tap on a shelf card: mode 0 a book (adapter.onClick), mode 1 an audiobook (adapter.onDownloadClick). */
class BookActionListener(private val adapter: BookShelfAdapter, private val item: Any, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (mode == 0) adapter.onClick.invoke(item) else adapter.onDownloadClick.invoke(item)
    }
}

/** A long press on a book card: adapter.onLongClick (the delete confirmation on the shelf). */
class BookLongClickListener(private val adapter: BookShelfAdapter, private val book: Book) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        adapter.onLongClick?.invoke(book)
        return true
    }
}

/**
 * Clicks on shelf cards. Kind 1: the add card (BookShelfAdapter.onAddClick); kind 2: the "…" of a card, handing the view to
 * an ActionRunner; kind 3: a status card (ItemListAdapter.listener); kind 4: a catalog book card (ItemListAdapter.host).
 */
class ShelfClickListener(private val kind: Int, private val target: Any, private val item: Any?) : View.OnClickListener {
    constructor(kind: Int, target: Any) : this(kind, target, null)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (kind) {
            1 -> (target as BookShelfAdapter).onAddClick.invoke()
            2 -> (target as (View) -> Any?).invoke(view)
            3 -> ((target as ItemListAdapter).listener as () -> Any?).invoke()
            else -> ((target as ItemListAdapter).host as (Any?) -> Any?).invoke(item)
        }
    }
}

/** A row of the reader's bookmark list (ItemListAdapter mode 1). */
class BookmarkViewHolder(@JvmField val adapter: ItemListAdapter, @JvmField val binding: ItemBookmarkBinding) :
    RecyclerView.ViewHolder(binding.root)

/** A row of the reader's quotes and notes (ItemListAdapter mode 2). */
class NoteViewHolder(@JvmField val adapter: ItemListAdapter, @JvmField val binding: ItemReadingNoteBinding) :
    RecyclerView.ViewHolder(binding.root)
