/*
 * Click handler for a dialog about one bookshelf book, chosen by mode. Mode 0 launches a
 * LibraryTask on the IO dispatcher. Any other mode starts audiobook generation for the book once,
 * first requesting notification permission where it is needed.
 */
package app.reader;

import android.content.Context;
import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.core.content.ContextCompat;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class AudioBookDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final BookshelfFragment fragment;
    public final app.library.model.Book book;

    public AudioBookDialogListener(BookshelfFragment fragment, app.library.model.Book book, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.book = book;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                BookshelfFragment fragment = this.fragment;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), Dispatchers.getIO(), CoroutineStart.DEFAULT, new LibraryTask(fragment, book, null, 0));
                return;
            }
            default: {
                BookshelfFragment fragment = this.fragment;
                // The task starts only when add returns true. For a Set, that means this book id
                // was not already marked as generating, so a repeated click starts nothing.
                if (fragment.generatingBookIds.add(book.id)) {
                    Context applicationContext = fragment.requireContext().getApplicationContext();
                    // Notification permission exists only from Android 13 (TIRAMISU). The request
                    // is fired without waiting for its answer, so the task below starts whether or
                    // not it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        fragment.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                    // The view lifecycle scope with an empty context runs the task on that scope's
                    // main dispatcher and cancels it when the view is destroyed. The task receives
                    // the application context, not the fragment.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LibraryTask(fragment, book, applicationContext, null));
                }
                return;
            }
        }
    }
}
