/*
 * Checks OpdsParser against inline documents. A DOCTYPE is refused outright. A root that is not an
 * Atom-namespaced feed is refused by both parseFeed and parseNavigation. A valid feed keeps only
 * entries that offer a plain book file, and its relative links are resolved against the resolver's
 * base address.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.library.model.CatalogPage;
import app.library.model.QBooksBook;

import org.junit.Test;

public class OpdsParserTest {
    private static final PathResolver RESOLVER = new PathResolver(null, "http://127.0.0.1/opds/new", 0);

    @Test
    public void refusesADoctype() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> OpdsParser.parseFeed(
                "<?xml version=\"1.0\"?><!doctype feed [<!ENTITY x \"y\">]><feed xmlns=\"http://www.w3.org/2005/Atom\"/>", RESOLVER));
        assertEquals("DOCTYPE запрещён в OPDS-ответе.", e.getMessage());
    }

    @Test
    public void refusesADocumentThatIsNoAtomFeed() {
        String message = "Сервер вернул документ, который не является OPDS-каталогом.";
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> OpdsParser.parseFeed("<html><body/></html>", RESOLVER)).getMessage());
        // A feed element without the Atom namespace is refused just like the HTML page.
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> OpdsParser.parseNavigation("<feed/>", RESOLVER)).getMessage());
    }

    @Test
    public void keepsEntriesWithABookFileAndResolvesTheirLinks() throws Exception {
        CatalogPage page = OpdsParser.parseFeed("<feed xmlns=\"http://www.w3.org/2005/Atom\"><link rel=\"next\" href=\"new?page=2\"/>"
                + "<entry><id>b1</id><title>Book [litres]</title>"
                + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/files/1.fb2.zip\"/>"
                + "<link rel=\"http://opds-spec.org/acquisition/open-access\" href=\"../files/1.fb2?x=1\"/></entry>"
                + "<entry><id>b2</id><title>Zip only</title><link rel=\"http://opds-spec.org/acquisition\" href=\"/2.fb2.zip\"/></entry></feed>", RESOLVER);
        // Entry b2 links only a .fb2.zip and is dropped. In b1 the open-access .fb2 link is chosen
        // over the zip, its ../ climbing from /opds to /files. The bracketed tag is cut from the
        // title.
        QBooksBook book = (QBooksBook) page.books.get(0);
        assertEquals(1, page.books.size());
        assertEquals("Book", book.title);
        assertEquals("Неизвестный автор", book.author);
        assertEquals("fb2", book.format);
        assertEquals("http://127.0.0.1/files/1.fb2?x=1", book.downloadUrl);
        // new?page=2 replaces the last path segment of the base, giving /opds/new?page=2.
        assertEquals("http://127.0.0.1/opds/new?page=2", page.nextPageUrl);
    }
}
