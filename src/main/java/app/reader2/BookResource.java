/*
 * Value holder that pairs a file with its MIME type and format string. Fields are compared one by
 * one with null-tolerant equality.
 */
package app.reader2;

import java.io.File;

import common.AuthorityUtils;
import kotlin.jvm.internal.Intrinsics;

public final class BookResource {

    public final File file;
    public final String mime;
    public final String format;

    public BookResource(File file, String mime, String format) {
        this.file = file;
        this.mime = mime;
        this.format = format;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BookResource)) {
            return false;
        }
        BookResource resource = (BookResource) other;
        if (!Intrinsics.areEqual(file, resource.file)) {
            return false;
        }
        if (!Intrinsics.areEqual(mime, resource.mime)) {
            return false;
        }
        return Intrinsics.areEqual(format, resource.format);
    }

    public final int hashCode() {
        // Starts from file's hash times 31, lets AuthorityUtils.hashCombine fold in mime, then
        // adds format's hash. file and format are dereferenced directly, so both must be non-null
        // for hashing even though equals tolerates nulls.
        return format.hashCode() + AuthorityUtils.hashCombine((file.hashCode() * 31), 31, mime);
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("BookResource(file=");
        builder.append(file);
        builder.append(", mime=");
        builder.append(mime);
        builder.append(", format=");
        // The last field and the closing parenthesis are handed to AuthorityUtils.closeBuilder,
        // which produces the returned string.
        return AuthorityUtils.closeBuilder(builder, format, ")");
    }

}
