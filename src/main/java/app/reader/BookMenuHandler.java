/*
 * Shows a popup menu anchored to a tapped view for one bookshelf item, and the kind field picks
 * which item type is expected. Kind 0 treats the item as a Book and inflates a fixed menu resource
 * whose clicks go to one BookMenuClickListener. Any other kind treats it as an AudioBook and
 * builds the items in code from its status, each with its own BookMenuItemListener. In both cases
 * the receiver inherited from FunctionReferenceImpl is cast to BookshelfFragment, and the method
 * returns Unit once the menu is shown.
 */
package app.reader;

import android.content.Context;
import android.view.View;

import com.caldeno.app.R;

import kotlin.jvm.functions.Function2;
import android.widget.PopupMenu;
import android.view.Menu;
import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import kotlin.Unit;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class BookMenuHandler extends FunctionReferenceImpl implements Function2 {
    /**
     * Value 0 selects the Book menu; every other value selects the audio book menu.
     */
    public final int kind;

    /**
     * The first six arguments go to FunctionReferenceImpl, and kind is kept for invoke to branch
     * on.
     */
    public BookMenuHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, int implFlags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object view, Object item) {
        switch (this.kind) {
            case 0: {
                View anchor = (View) view;
                Book book = (Book) item;
                Intrinsics.checkNotNullParameter(anchor, "p0");
                Intrinsics.checkNotNullParameter(book, "p1");
                BookshelfFragment bookshelfFragment = (BookshelfFragment) this.receiver;
                Context context = bookshelfFragment.requireContext();
                PopupMenu popupMenu = new PopupMenu(context, anchor);
                popupMenu.getMenuInflater().inflate(R.menu.book_actions_menu, popupMenu.getMenu());
                // One listener with mode 0 handles every item in the inflated menu, given the
                // fragment and the book.
                popupMenu.setOnMenuItemClickListener(new BookMenuClickListener(bookshelfFragment, book, 0));
                popupMenu.show();
                return Unit.INSTANCE;
            }
            default: {
                View anchor = (View) view;
                AudioBook book = (AudioBook) item;
                Intrinsics.checkNotNullParameter(anchor, "p0");
                Intrinsics.checkNotNullParameter(book, "p1");
                BookshelfFragment fragment = (BookshelfFragment) this.receiver;
                PopupMenu popup = new PopupMenu(fragment.requireContext(), anchor);
                Menu menu = popup.getMenu();
                AudioBookStatus status = book.status;
                int ordinal = status.ordinal();
                // Ordinals 0 and 1 get the cancel-creation item with listener mode 0, and any
                // other ordinal gets the recreate item with mode 1; for example, a READY book gets
                // recreate.
                if (ordinal != 0 && ordinal != 1) {
                    menu.add(0, 0, 0, "Создать заново").setOnMenuItemClickListener(new BookMenuItemListener(fragment, book, 1));
                } else {
                    menu.add(0, 0, 0, "Отменить создание").setOnMenuItemClickListener(new BookMenuItemListener(fragment, book, 0));
                }
                // The save item with mode 2 exists only for READY, checked by identity rather than
                // by ordinal.
                if (status == AudioBookStatus.READY) {
                    menu.add(0, 0, 0, "Сохранить M4A…").setOnMenuItemClickListener(new BookMenuItemListener(fragment, book, 2));
                }
                // Delete with mode 3 is added for every status. Every item uses group, id and
                // order 0, so the per-item listener is the only thing that tells the items apart.
                menu.add(0, 0, 0, "Удалить аудиокнигу").setOnMenuItemClickListener(new BookMenuItemListener(fragment, book, 3));
                popup.show();
                return Unit.INSTANCE;
            }
        }
    }
}
