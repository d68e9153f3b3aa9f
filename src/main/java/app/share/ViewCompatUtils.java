/*
 * Sets an ImageView from encoded image bytes, falling back to a default cover image. Also closes a
 * Closeable while attaching any close failure to an exception already in flight.
 */
package app.share;

import android.graphics.Bitmap;

import java.io.Closeable;

/**
 * Cover images and stream closing shared by the screens.
 */
public final class ViewCompatUtils {

    public static void setCoverImage(android.widget.ImageView imageView, byte[] imageData) {
        if (imageData != null && imageData.length != 0) {
            final Bitmap bitmap =

                    android.graphics.BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // decodeByteArray returns null for bytes it cannot decode, and that case also gets the
            // default cover.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
            imageView.setImageResource(com.caldeno.app.R.drawable.default_cover);
            return;
        }
        imageView.setImageResource(com.caldeno.app.R.drawable.default_cover);
    }

    public static void closeWithException(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                // With a pending cause, a failure from close is added to it as suppressed so the
                // original stays primary. Without a cause, the close failure propagates unchanged.
                if (cause != null) {
                    try {
                        closeable.close();
                    } catch (Throwable suppressed) {
                        cause.addSuppressed(suppressed);
                    }
                } else {
                    closeable.close();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked generic cast rethrows checked exceptions without declaring them, and the
     * return type lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
