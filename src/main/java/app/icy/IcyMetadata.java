/*
 * Holds the raw bytes of one ICY metadata block together with the stream title and url parsed from
 * it. Only a non-null title is copied into a MediaMetadataBuilder, and equality and hashing look
 * at the raw bytes alone.
 */
package app.icy;

import media.MediaMetadataBuilder;
import media.MetadataUpdater;

public final class IcyMetadata implements MetadataUpdater {

    public final String title;
    public final String url;
    public final byte[] data;

    public IcyMetadata(final byte[] data, final String title, final String url) {
        this.data = data;
        this.title = title;
        this.url = url;
    }

    @Override
    public final void applyTo(final MediaMetadataBuilder builder) {
        if (title != null) {
            builder.title = title;
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Two instances with equal bytes but different title or url compare equal, which is
        // consistent with hashCode hashing only data.
        return (o != null) && (IcyMetadata.class == o.getClass()) && (java.util.Arrays.equals(data, ((IcyMetadata) o).data));
    }

    @Override
    public final int hashCode() { return java.util.Arrays.hashCode(data); }

    @Override
    public final String toString() {
        return "ICY: title=\"" + title + "\", url=\"" + url + "\", rawMetadata.length=\"" + data.length + "\"";
    }

}
