package app.library

import android.content.Context
import java.io.File
import java.io.InputStream

/** The library's book files: one folder, <filesDir>/Books, one file per book. */
class BookFileStore(context: Context) {
    @JvmField val booksDir: File = File(context.filesDir, "Books")

    /** Copies [input] into the folder under [fileName]; a taken name gets " (2)", " (3)" ... before the extension. */
    fun save(input: InputStream, fileName: String): File {
        booksDir.mkdirs()
        val name = File(fileName).name.ifBlank { "book" }
        val stem = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        var target = File(booksDir, name)
        var n = 2
        while (target.exists()) {
            target = File(booksDir, if (ext.isEmpty()) "$stem ($n)" else "$stem ($n).$ext")
            n++
        }
        try {
            target.outputStream().use { input.copyTo(it) }
        } catch (e: Exception) {
            target.delete()
            throw e
        }
        return target
    }

    fun delete(path: String?) {
        if (!path.isNullOrBlank()) File(path).delete()
    }
}
