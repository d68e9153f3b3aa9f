package app.share;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.library.model.Book;
import app.library.model.QBooksBook;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public abstract class BookSharer {

    // ---------------------------------- FIELDS ---------------------------------------------------

    public static final Regex INVALID_FILENAME_CHARS = new Regex("[\\u0000-\\u001F\\\\/:*?\"<>|]");

    // ---------------------------------- METHODS --------------------------------------------------

    public static void shareBook(final Context activity, final QBooksBook qbooksBook) {
        final String subject = qbooksBook.title;
        final String link =
                ((qbooksBook.shareUrl == null)
                || (StringsKt.isBlank(qbooksBook.shareUrl))) ?
                        ((StringsKt.isBlank(qbooksBook.downloadUrl)) ?
                                (null):
                                (qbooksBook.downloadUrl)):
                        (qbooksBook.shareUrl);
        if (link == null) {
            throw new IllegalStateException(activity.getString(com.caldeno.app.R.string.share_book_link_missing));
        }
        final String author =
                ((!StringsKt.isBlank(qbooksBook.author)) ?
                        (qbooksBook.author):
                        (null));
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append(subject)
                .append(((author != null) ? ("\n" + author) : ("")))
                .append("\n")
                .append(link);
        final String shareText = stringBuilder.toString();
        final android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        activity.startActivity(android.content.Intent.createChooser(intent, activity.getString(com.caldeno.app.R.string.share_book_chooser_title)));
    }

    public static void shareBookFile(final Context activity, final Book book) {
        try {
            final File file = new File(book.filePath);
            if (!file.isFile()) {
                throw new FileNotFoundException(activity.getString(com.caldeno.app.R.string.dialog_book_file_missing));
            }
            final String format = book.format;
            final String bookTitleHeader = book.title;
            final String authority = activity.getPackageName() + ".files";
            final String fallbackExtension =
                    format.toLowerCase(Locale.US);
            final String extension =
                    (((!StringsKt.isBlank(fallbackExtension))) ?
                            (fallbackExtension) :
                            ("book"));
            final String baseName = StringsKt.substringAfterLast(book.fileName, '/', book.fileName);
            final String sanitizedPath =
                    StringsKt.trim(StringsKt.substringAfterLast(baseName, '\\', baseName)).toString();

            // Fall back to the title and extension when the file name is blank.
            final String displayName =
                    INVALID_FILENAME_CHARS.replace(
                            (StringsKt.isBlank(sanitizedPath) ?
                                    (bookTitleHeader + "." + extension) :
                                    (sanitizedPath)),
                            "_");

            // The content URI comes from the provider's configured roots (res/xml/book_file_paths.xml).
            final Uri uri = FileProvider.getUriForFile(activity, authority, file, displayName);
            final android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            final String mimeType;

            final String normalizedFormat = format.toLowerCase(Locale.US);
            switch (normalizedFormat.hashCode()) {
                case 101110:
                    if (normalizedFormat.equals("fb2")) {
                        mimeType = "application/x-fictionbook+xml";
                        break;
                    }
                case 3120248:
                    if (normalizedFormat.equals("epub")) {
                        mimeType = "application/epub+zip";
                        break;
                    }
                case 110834:
                    if (normalizedFormat.equals("pdf")) {
                        mimeType = "application/pdf";
                        break;
                    }
                default:
                    mimeType = "application/octet-stream";
                    break;
            }
            intent.setType(mimeType);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, bookTitleHeader);
            intent.putExtra(android.content.Intent.EXTRA_TITLE, bookTitleHeader);
            intent.setClipData(android.content.ClipData.newUri(activity.getContentResolver(), bookTitleHeader, uri));
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final android.content.Intent chooser = android.content.Intent.createChooser(intent, activity.getString(com.caldeno.app.R.string.share_book_chooser_title));
            chooser.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

}
