/*
 * Reads title, author and cover bytes from a book file: read sends "fb2" to the FB2 reader and any
 * other format to the EPUB reader, and turns any Exception from either into an all-null result.
 * Both readers parse XML through parse, which rejects text containing a DOCTYPE, and find elements
 * with all and text, which match by local name in any namespace.
 */
package app.library

import android.util.Base64
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/** Title, author and cover read from an EPUB (container.xml -> OPF) or an FB2 (title-info) file. */
class BookMetadata(@JvmField val title: String?, @JvmField val author: String?, @JvmField val cover: ByteArray?) {
    companion object {
        @JvmStatic
        fun read(file: File, format: String): BookMetadata = try {
            if (format == "fb2") readFb2(file) else readEpub(file)
        } catch (e: Exception) {
            BookMetadata(null, null, null)
        }

        private fun parse(bytes: ByteArray): Document {
            val text = String(bytes, Charsets.UTF_8)
            require(!text.contains("<!DOCTYPE", ignoreCase = true)) { "DOCTYPE is not allowed" }
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = true
            return factory.newDocumentBuilder().parse(bytes.inputStream())
        }

        /**
         * The "*" namespace match works only because parse makes the factory namespace aware;
         * matches come in document order and include nested descendants.
         */
        private fun Element.all(name: String): List<Element> {
            val nodes = getElementsByTagNameNS("*", name)
            return (0 until nodes.length).map { nodes.item(it) as Element }
        }

        /**
         * Blank text counts as absent, e.g. <title>  </title> gives null.
         */
        private fun Element.text(name: String): String? =
            all(name).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

        private fun readEpub(file: File): BookMetadata = ZipFile(file).use { zip ->
            fun entry(path: String): ByteArray? = zip.getEntry(path)?.let { e -> zip.getInputStream(e).use { it.readBytes() } }
            val container = parse(entry("META-INF/container.xml") ?: error("no container.xml")).documentElement
            val opfPath = container.all("rootfile").first().getAttribute("full-path")
            val opf = parse(entry(opfPath) ?: error("no OPF")).documentElement
            // Item hrefs are relative to the OPF's folder: for "OEBPS/content.opf" the base is
            // "OEBPS/", so href "img/c.jpg" is read from "OEBPS/img/c.jpg"; an OPF at the zip root
            // gives an empty base.
            val base = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
            val items = opf.all("item")
            val coverId = opf.all("meta").firstOrNull { it.getAttribute("name") == "cover" }?.getAttribute("content")
            // An item with the EPUB 3 cover-image property wins over the EPUB 2 meta name="cover"
            // id; a listed cover missing from the zip leaves cover null.
            val coverItem = items.firstOrNull { it.getAttribute("properties").split(' ').contains("cover-image") }
                ?: items.firstOrNull { coverId != null && it.getAttribute("id") == coverId }
            val cover = coverItem?.getAttribute("href")?.let { entry(base + it) }
            val authors = opf.all("creator").mapNotNull { it.textContent?.trim()?.takeIf(String::isNotEmpty) }
            BookMetadata(opf.text("title"), authors.joinToString(", ").ifEmpty { null }, cover)
        }

        private fun readFb2(file: File): BookMetadata {
            val root = parse(file.readBytes()).documentElement
            val info = root.all("title-info").firstOrNull() ?: return BookMetadata(null, null, null)
            // Each author's first, middle and last names join with spaces, falling back to
            // nickname; an author with none of these is dropped.
            val authors = info.all("author").map { a ->
                listOf("first-name", "middle-name", "last-name").mapNotNull { a.text(it) }.joinToString(" ")
                    .ifEmpty { a.text("nickname").orEmpty() }
            }.filter { it.isNotEmpty() }
            // Matching href by local name or by any ":href" suffix accepts l:href and xlink:href
            // alike.
            val href = info.all("coverpage").firstOrNull()?.all("image")?.firstOrNull()?.let { image ->
                (0 until image.attributes.length).map { image.attributes.item(it) }
                    .firstOrNull { it.localName == "href" || it.nodeName.endsWith(":href") }?.nodeValue
            }
            val cover = href?.removePrefix("#")?.let { id ->
                root.all("binary").firstOrNull { it.getAttribute("id") == id }
                    ?.let { Base64.decode(it.textContent.trim(), Base64.DEFAULT) }
            }
            return BookMetadata(info.text("book-title"), authors.joinToString(", ").ifEmpty { null }, cover)
        }
    }
}
