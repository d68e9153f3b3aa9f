package app.reader;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.lifecycle.l0;

/**
 * Mode 0 starts a LibraryTask for the book; any other mode starts generation for it.
 */
public final class AudioBookDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final LibraryFragment fragment;
    public final app.library.model.Book book;

    public AudioBookDialogListener(LibraryFragment fragment, app.library.model.Book book, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i2) {
        switch (mode) {
            case 0: {
                LibraryFragment fragment = this.fragment;
                f7.t_2.i(l0.e(fragment), f7.a0_2.b, new LibraryTask(fragment, book, null, 0), 2);
                return;
            }
            default: {
                LibraryFragment fragment2 = this.fragment;
                // add() returns false when the id is already present, so a repeated tap starts no
                // second task.
                if (fragment2.generatingBookIds.add(book.id)) {
                    Context applicationContext = fragment2.M().getApplicationContext();
                    // This permission is only requested at runtime from API 33 on. The task below
                    // starts whatever the answer is.
                    if (Build.VERSION.SDK_INT >= 33 && k1.i_2.e(fragment2.M(), "android.permission.POST_NOTIFICATIONS") != 0) {
                        fragment2.notificationPermissionLauncher.a("android.permission.POST_NOTIFICATIONS");
                    }
                    f7.t_2.i(l0.e(fragment2.n()), null, new LibraryTask(fragment2, book, applicationContext, null), 3);
                }
                return;
            }
        }
    }
}
