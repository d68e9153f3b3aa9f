package app.reader;

import android.content.Context;
import android.view.View;

import com.caldeno.app.R;

import function.PreferenceSetter;
import inflater.PopupMenuInflater;
import app.library.BookRepository;
import menu.ActionMenu;
import menu.MenuPopup;
import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import result.Unit;
import util.FunctionReference;
import util.Intrinsics;

/**
 * Builds popup menus anchored to a shelf item. Kind 0 is for books and any other kind for audio
 * books.
 */
public final class BookMenuHandler extends FunctionReference implements PreferenceSetter {
    public final int kind;

    public BookMenuHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, int implFlags, int kind) {
        super(arity, receiver, owner, name, signature, flags, implFlags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object view, Object old) {
        switch (this.kind) {
            case 0: {
                View anchor = (View) view;
                Book book = (Book) old;
                Intrinsics.checkNotNullParameter(anchor, "p0");
                Intrinsics.checkNotNullParameter(book, "p1");
                BookshelfFragment bookshelfFragment = (BookshelfFragment) this.receiver;
                Context context = bookshelfFragment.requireContext();
                BookRepository popupMenu = new BookRepository(context, anchor);
                new PopupMenuInflater(context).inflate(R.menu.book_actions_menu, (ActionMenu) popupMenu.primary);
                // The click listener is attached after inflation and before the popup shows.
                popupMenu.tertiary = new BookMenuClickListener(bookshelfFragment, book, 0);
                MenuPopup popupHelper = (MenuPopup) popupMenu.secondary;
                // A popup that is already showing is left as it is rather than shown again.
                if (!popupHelper.isShowing()) {
                    if (popupHelper.anchorView != null) {
                        popupHelper.showPopup(0, 0, false, false);
                    } else {
                        // Showing requires an anchor view. Without one, this throws instead of
                        // showing.
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                View anchor = (View) view;
                AudioBook book = (AudioBook) old;
                Intrinsics.checkNotNullParameter(anchor, "p0");
                Intrinsics.checkNotNullParameter(book, "p1");
                BookshelfFragment fragment = (BookshelfFragment) this.receiver;
                BookRepository popup = new BookRepository(fragment.requireContext(), anchor);
                ActionMenu menuItems = (ActionMenu) popup.primary;
                AudioBookStatus status = book.status;
                int ordinal = status.ordinal();
                // Ordinals 0 and 1 get the entry with listener code 0, and every other status gets
                // code 1. This depends on the order of the status constants.
                if (ordinal != 0 && ordinal != 1) {
                    menuItems.addItem(0, 0, 0, "Создать заново").clickListener = new AudioBookMenuClickListener(fragment, book, 1);
                } else {
                    menuItems.addItem(0, 0, 0, "Отменить создание").clickListener = new AudioBookMenuClickListener(fragment, book, 0);
                }
                // The entry with listener code 2 is added only for READY audio books.
                if (status == AudioBookStatus.READY) {
                    menuItems.addItem(0, 0, 0, "Сохранить M4A…").clickListener = new AudioBookMenuClickListener(fragment, book, 2);
                }
                // The entry with listener code 3 is always present and always last.
                menuItems.addItem(0, 0, 0, "Удалить аудиокнигу").clickListener = new AudioBookMenuClickListener(fragment, book, 3);
                MenuPopup popupHelper = (MenuPopup) popup.secondary;
                if (!popupHelper.isShowing()) {
                    if (popupHelper.anchorView != null) {
                        popupHelper.showPopup(0, 0, false, false);
                    } else {
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
