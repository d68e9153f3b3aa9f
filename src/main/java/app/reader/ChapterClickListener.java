package app.reader;

import android.view.View;

import app.library.model.ReaderChapterItem;
import app.reader2.ChapterAdapter;

/** A tap on a table-of-contents row: the adapter's listener goes to that chapter. */
public final class ChapterClickListener implements View.OnClickListener {
    public final ChapterAdapter adapter;
    public final ReaderChapterItem item;

    /** The int is the index of the lambda this class stands for; only one exists. */
    public ChapterClickListener(ChapterAdapter adapter, ReaderChapterItem item, int lambdaIndex) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.invoke(item);
    }
}
