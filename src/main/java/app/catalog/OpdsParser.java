/*
 * Turns OPDS catalog XML text into app data, through two public entry points. parseFeed builds a
 * CatalogPage of books plus an optional next-page URL, and parseNavigation builds a list of
 * OpdsNavigationEntry. Both first run parseXml, reject any root that is not an Atom feed and walk
 * every Atom entry. Each href they keep is trimmed and passed through PathResolver.resolve before
 * being stored. The class holds only static helpers and immutable Regex and Set constants, so
 * calls share no mutable state and need no setup order.
 */
package app.catalog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;
import app.library.model.CatalogPage;
import app.library.model.QBooksBook;
import kotlin.jvm.internal.Intrinsics;

public abstract class OpdsParser {
    /**
     * Compared against the whole rel attribute at once, so a rel that lists an image relation
     * among other tokens does not count as a cover link.
     */
    public static final Set<String> imageRelations = SetsKt.setOf(new String[]{"http://opds-spec.org/image", "http://opds-spec.org/image/thumbnail", "x-stanza-cover-image", "x-stanza-cover-image-thumbnail"});
    /**
     * Any angle-bracketed run is treated as a tag. It is replaced with a space rather than
     * removed, so words in adjacent elements do not fuse.
     */
    public static final Regex htmlTag = new Regex("<[^>]+>");
    /**
     * Used both to split rel attributes into tokens and to collapse runs of spaces, tabs and
     * newlines into one space.
     */
    public static final Regex whitespace = new Regex("\\s+");
    /**
     * Matches an http or https URL on one specific host, with any subdomain and ignoring case, up
     * to the next whitespace.
     */
    public static final Regex flibustaUrl = new Regex("https?://(?:[a-z0-9-]+\\.)?flibusta\\.is\\S*", RegexOption.IGNORE_CASE);
    public static final Regex flibustaName = new Regex("flibusta|флибуста", RegexOption.IGNORE_CASE);
    /**
     * Strips a trailing bracketed tag of two or three Latin letters or the store name, with the
     * spaces around it, ignoring case. For example, "Anna Karenina [EN] " becomes "Anna Karenina".
     */
    public static final Regex litresSuffix = new Regex("\\s*\\[(?:litres(?:\\.ru)?|[a-z]{2,3})]\\s*$", RegexOption.IGNORE_CASE);

    /**
     * Only direct children are scanned, unlike getElementsByTagNameNS, so link elements nested
     * deeper under the element are skipped. Document order is kept, so callers that take the first
     * match get the earliest link.
     */
    public static List collectLinks(Element atomEntry) {
        List links = new ArrayList();
        NodeList nl = atomEntry.getChildNodes();
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            Node item = nl.item(i);
            Element child = item instanceof Element ? (Element) item : null;
            if (child != null && Intrinsics.areEqual(child.getNamespaceURI(), "http://www.w3.org/2005/Atom") && Intrinsics.areEqual(child.getLocalName(), "link")) {
                links.add(child);
            }
        }
        return links;
    }

    public static String getElementText(Element parent, String namespace, String localName) {
        // Takes the first matching descendant at any depth in document order. It returns "" rather
        // than null when there is none, which is why callers test isBlank.
        Node item = parent.getElementsByTagNameNS(namespace, localName).item(0);
        String content = item != null ? item.getTextContent() : null;
        String value = content != null ? StringsKt.trim(content).toString() : null;
        return value == null ? "" : value;
    }

    public static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        // Documents with a DOCTYPE are refused outright.
        if (StringsKt.contains(xml, "<!DOCTYPE", true)) {
            // The check is a case-insensitive substring search over the raw text, so the text
            // "<!doctype" inside a comment or CDATA also causes rejection.
            throw new IllegalArgumentException("DOCTYPE запрещён в OPDS-ответе.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Required because every lookup here goes by namespace and local name. Without namespace
        // awareness getLocalName yields null and the root check would reject every feed.
        factory.setNamespaceAware(true);
        // Each setting sits in its own try so that a parser implementation lacking one feature
        // loses only that setting. The failure is wrapped and discarded, and parsing goes on.
        try {
            factory.setXIncludeAware(false);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        try {
            factory.setExpandEntityReferences(false);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        try {
            // Makes the parser itself reject DOCTYPE declarations where the feature is supported,
            // backing up the text check above.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parsing from a character stream means the text is already decoded, so any encoding named
        // in the XML declaration plays no part.
        InputSource inputSource = new InputSource(new StringReader(xml));
        Document document = builder.parse(inputSource);
        Intrinsics.checkNotNullExpressionValue(document, "parse(...)");
        return document;
    }

    /**
     * Scans each entry's links for a cover, an HTML description page and acquisition candidates,
     * then keeps the candidate with the lowest priority number. Entries without a usable EPUB or
     * FB2 link are dropped. A non-feed root or a DOCTYPE throws IllegalArgumentException, and
     * malformed XML surfaces as SAXException.
     */
    public static CatalogPage parseFeed(String xml, PathResolver normalizer) throws IOException, ParserConfigurationException, SAXException {
        Document document = parseXml(xml);
        Element documentElement = document.getDocumentElement();
        // Both the local name and the namespace must match. An RSS document, or a feed element
        // outside the Atom namespace, is refused.
        if (!Intrinsics.areEqual(documentElement.getLocalName(), "feed") || !Intrinsics.areEqual(documentElement.getNamespaceURI(), "http://www.w3.org/2005/Atom")) {
            throw new IllegalArgumentException("Сервер вернул документ, который не является OPDS-каталогом.");
        }
        // Searches the whole document, so entry elements at any depth are included.
        NodeList entryNodes = document.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry");
        List books = new ArrayList();
        String nextPage = null;
        int length = entryNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node item = entryNodes.item(i);
            Element entry = item instanceof Element ? (Element) item : null;
            if (entry != null) {
                // Unlike collectLinks, this collects link elements at any depth inside the entry.
                NodeList linkNodes = entry.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "link");
                ArrayList acquisitions = new ArrayList();
                int linkCount = linkNodes.getLength();
                int linkIndex = 0;
                String coverHref = null;
                String descriptionHref = null;
                while (linkIndex < linkCount) {
                    Node linkNode = linkNodes.item(linkIndex);
                    Element linkElement = linkNode instanceof Element ? (Element) linkNode : null;
                    if (linkElement != null) {
                        // DOM getAttribute yields "" for an absent attribute, so rel is never null
                        // here and the later not-null check passes.
                        String rel = linkElement.getAttribute("rel");
                        String href = linkElement.getAttribute("href");
                        Intrinsics.checkNotNullExpressionValue(href, "getAttribute(...)");
                        String detectedHref = StringsKt.trim(href).toString();
                        String rawType = linkElement.getAttribute("type");
                        Intrinsics.checkNotNullExpressionValue(rawType, "getAttribute(...)");
                        Locale US = Locale.US;
                        Intrinsics.checkNotNullExpressionValue(US, "US");
                        // Lowercasing with Locale.US keeps type comparisons independent of the
                        // device locale, where a Turkish locale would otherwise map "I" to a
                        // dotless i.
                        String linkType = rawType.toLowerCase(US);
                        Intrinsics.checkNotNullExpressionValue(linkType, "toLowerCase(...)");
                        if (!StringsKt.isBlank(detectedHref)) {
                            // The first link with a non-blank href and an image relation supplies
                            // the cover, and later image links are ignored.
                            if (coverHref == null && imageRelations.contains(rel)) {
                                coverHref = detectedHref;
                            }
                            Intrinsics.checkNotNull(rel);
                            // A leading space produces an empty first token, so blank tokens are
                            // filtered. For example, " alternate  self" becomes ["alternate",
                            // "self"].
                            Iterable iterable = whitespace.split(rel, 0);
                            ArrayList nonBlankRels = new ArrayList();
                            for (Object obj : iterable) {
                                if (true ^ StringsKt.isBlank((String) obj)) {
                                    nonBlankRels.add(obj);
                                }
                            }
                            ArrayList relation = nonBlankRels;
                            // A description link needs a media type that is exactly text/html once
                            // parameters after ';' are dropped, plus an "alternate" rel token in
                            // any case. For example, type "text/html; charset=utf-8" with rel
                            // "alternate" qualifies. Only the first such link is kept.
                            if (descriptionHref == null && Intrinsics.areEqual(StringsKt.trim(StringsKt.substringBefore(linkType, ';', linkType)).toString(), "text/html") && (!relation.isEmpty())) {
                                boolean isAlternate = false;
                                Iterator relationIterator = relation.iterator();
                                while (true) {
                                    if (!relationIterator.hasNext()) {
                                        break;
                                    } else if (StringsKt.equals((String) relationIterator.next(), "alternate", true)) {
                                        isAlternate = true;
                                        break;
                                    }
                                }
                                if (isAlternate) {
                                    descriptionHref = detectedHref;
                                }
                            }
                            if (StringsKt.contains(rel, "acquisition", true)) {
                                // The query is cut only for the extension test: "book.fb2?dl=1" is
                                // checked as "book.fb2" and matches, but the stored href keeps
                                // "?dl=1".
                                String detectedHrefOnly = StringsKt.substringBefore(detectedHref, '?', detectedHref);
                                // Lower priority wins: EPUB by type, FB2 by type, then EPUB and FB2 by file extension.
                                Acquisition acquisition;
                                // "epub" anywhere in the lowercased type, as in
                                // "application/epub+zip", gives the best priority.
                                if (StringsKt.contains(linkType, "epub", false)) {
                                    acquisition = new Acquisition(0, detectedHref, "epub");
                                } else if (!linkType.equals("application/x-fictionbook+xml") && !linkType.equals("application/fb2")) {
                                    if (StringsKt.endsWith(detectedHrefOnly, ".epub", true)) {
                                        acquisition = new Acquisition(2, detectedHref, "epub");
                                    } else if (StringsKt.endsWith(detectedHrefOnly, ".fb2", true)) {
                                        acquisition = new Acquisition(3, detectedHref, "fb2");
                                    } else {
                                        acquisition = null;
                                    }
                                } else {
                                    acquisition = new Acquisition(1, detectedHref, "fb2");
                                }
                                if (acquisition != null) {
                                    acquisitions.add(acquisition);
                                }
                            }
                        }
                    }
                    linkIndex++;
                }
                Iterable candidates = acquisitions;
                Iterator candidateIterator = candidates.iterator();
                Acquisition best;
                // Picks the minimum priority. The strict comparison keeps the earliest link on
                // ties. For example, links of priority 3, 0 and 2 in that order yield the
                // priority-0 link.
                if (!candidateIterator.hasNext()) {
                    best = null;
                } else {
                    best = (Acquisition) candidateIterator.next();
                    if (candidateIterator.hasNext()) {
                        int lowestPriority = best.priority;
                        do {
                            Object next = candidateIterator.next();
                            Acquisition candidateAcquisition = (Acquisition) next;
                            int candidatePriority = candidateAcquisition.priority;
                            if (lowestPriority > candidatePriority) {
                                best = (Acquisition) next;
                                lowestPriority = candidatePriority;
                            }
                        } while (candidateIterator.hasNext());
                    }
                }
                Acquisition chosen = best;
                QBooksBook entryBook = null;
                if (chosen != null) {
                    String acquisitionUrl = chosen.href;
                    String title = getElementText(entry, "http://www.w3.org/2005/Atom", "title");
                    // A title that is empty after the suffix is stripped gets a fixed placeholder,
                    // so each book carries a non-blank title.
                    String cleanTitle = StringsKt.trim(litresSuffix.replace(title, "")).toString();
                    if (StringsKt.isBlank(cleanTitle)) {
                        cleanTitle = "Без названия";
                    }
                    NodeList authorNodes = entry.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "author");
                    List authorNames = new ArrayList();
                    int authorCount = authorNodes.getLength();
                    for (int authorIndex = 0; authorIndex < authorCount; authorIndex++) {
                        Node authorNode = authorNodes.item(authorIndex);
                        Element authorElement = authorNode instanceof Element ? (Element) authorNode : null;
                        if (authorElement != null) {
                            String authorName = getElementText(authorElement, "http://www.w3.org/2005/Atom", "name");
                            String nonBlankName = StringsKt.isBlank(authorName) ? null : authorName;
                            if (nonBlankName != null) {
                                authorNames.add(nonBlankName);
                            }
                        }
                    }
                    // A limit of -1 means no truncation, so every non-blank author name is joined
                    // with ", ". When none is found, a fixed placeholder is used instead.
                    String author = CollectionsKt.joinToString(authorNames, ", ", "", "", -1, "...", null);
                    if (StringsKt.isBlank(author)) {
                        author = "Неизвестный автор";
                    }
                    // Atom content is preferred, and summary is read only when content is missing
                    // or blank.
                    String description = getElementText(entry, "http://www.w3.org/2005/Atom", "content");
                    if (StringsKt.isBlank(description)) {
                        description = getElementText(entry, "http://www.w3.org/2005/Atom", "summary");
                    }
                    String rawId = getElementText(entry, "http://www.w3.org/2005/Atom", "id");
                    // An entry without an id falls back to its resolved download URL.
                    String id = StringsKt.isBlank(rawId) ? (String) normalizer.resolve(acquisitionUrl) : rawId;
                    String format = chosen.format;
                    String normalizedDownloadUrl = (String) normalizer.resolve(acquisitionUrl);
                    String normalizedDescriptionUrl = descriptionHref != null ? (String) normalizer.resolve(descriptionHref) : null;
                    String normalizedCoverUrl = coverHref != null ? (String) normalizer.resolve(coverHref) : null;
                    // Markup escaped inside the element arrives from DOM as plain text, so tags
                    // are stripped here. For example, "<p>Hello</p><p>world</p>" becomes "Hello
                    // world", and sanitizeName then runs over the result.
                    String plainDescription = sanitizeName(StringsKt.trim(whitespace.replace(htmlTag.replace(description, " "), " ")).toString());
                    String descriptionOrNull = StringsKt.isBlank(plainDescription) ? null : plainDescription;
                    // Language, publisher and issue date come from the Dublin Core terms
                    // namespace, and blanks become null.
                    String languageRaw = getElementText(entry, "http://purl.org/dc/terms/", "language");
                    String languageOrNull = StringsKt.isBlank(languageRaw) ? null : languageRaw;
                    String publisher = sanitizeName(getElementText(entry, "http://purl.org/dc/terms/", "publisher"));
                    String publisherOrNull = StringsKt.isBlank(publisher) ? null : publisher;
                    // The issue date is kept as the raw string without parsing. Dublin Core issued
                    // wins, and Atom published is the fallback.
                    String issuedAt = getElementText(entry, "http://purl.org/dc/terms/", "issued");
                    if (StringsKt.isBlank(issuedAt)) {
                        issuedAt = getElementText(entry, "http://www.w3.org/2005/Atom", "published");
                    }
                    String issuedOrNull = StringsKt.isBlank(issuedAt) ? null : issuedAt;
                    entryBook = new QBooksBook(id, cleanTitle, author, format, normalizedDownloadUrl, normalizedDescriptionUrl, normalizedCoverUrl, descriptionOrNull, languageOrNull, publisherOrNull, issuedOrNull, null, 4224);
                }
                if (entryBook != null) {
                    books.add(entryBook);
                }
            }
        }
        // The next page is the first feed-level link whose rel lists "next".
        ListIterator linkIterator = collectLinks(documentElement).listIterator(0);
        // Only direct children of the feed root are checked, so a "next" link inside an entry
        // never sets the page URL.
        Element nextLinkElement = null;
        while (true) {
            if (!linkIterator.hasNext()) {
                break;
            }
            Element candidate = (Element) linkIterator.next();
            String nextRel = candidate.getAttribute("rel");
            Intrinsics.checkNotNullExpressionValue(nextRel, "getAttribute(...)");
            // Split on single spaces only, unlike the entry rels above, so a rel separated by tabs
            // or newlines is not broken into tokens. Empty tokens from doubled spaces never equal
            // "next".
            List relTokens = StringsKt.split(nextRel, new char[]{' '}, false, 0);
            boolean isNext = false;
            if (relTokens.isEmpty()) {
                continue;
            } else {
                Iterator tokenIterator = relTokens.iterator();
                while (true) {
                    if (!tokenIterator.hasNext()) {
                        break;
                    } else if (StringsKt.equals((String) tokenIterator.next(), "next", true)) {
                        isNext = true;
                        break;
                    }
                }
                if (isNext) {
                    nextLinkElement = candidate;
                    break;
                }
            }
        }
        Element nextLink = nextLinkElement;
        if (nextLink != null) {
            String nextHref = nextLink.getAttribute("href");
            if (nextHref != null) {
                String trimmedNextHref = StringsKt.trim(nextHref).toString();
                // A blank href leaves nextPage null, the same as having no next link at all.
                if (!StringsKt.isBlank(trimmedNextHref)) {
                    nextPage = (String) normalizer.resolve(trimmedNextHref);
                }
            }
        }
        return new CatalogPage(books, nextPage);
    }

    // Strips Flibusta links and mentions, collapses whitespace and trims separators.
    public static String sanitizeName(String text) {
        // The URL is removed first so the whole link, whose host contains the name, goes as one
        // piece. The name pattern then only catches bare mentions and leaves no host fragments
        // behind.
        String bareUrl = flibustaUrl.replace(text, " ");
        String withoutName = flibustaName.replace(bareUrl, " ");
        String collapsed = whitespace.replace(withoutName, " ");
        // Only spaces, hyphens, em dashes and colons are trimmed, from both ends. For example, a
        // leftover "  — Publisher:" becomes "Publisher".
        return StringsKt.trim(collapsed, ' ', '-', '\u2014', ':');
    }

    /**
     * Returns one item per entry that has a non-blank title and a qualifying link, in document
     * order. It throws like parseFeed for a DOCTYPE or a non-feed root.
     */
    public static List parseNavigation(String xml, PathResolver normalizer) throws IOException, ParserConfigurationException, SAXException {
        Document document = parseXml(xml);
        Element documentElement = document.getDocumentElement();
        if (!Intrinsics.areEqual(documentElement.getLocalName(), "feed") || !Intrinsics.areEqual(documentElement.getNamespaceURI(), "http://www.w3.org/2005/Atom")) {
            throw new IllegalArgumentException("Сервер вернул документ, который не является OPDS-каталогом.");
        }
        NodeList entryNodes = document.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry");
        List navigation = new ArrayList();
        int length = entryNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node item = entryNodes.item(i);
            Element entryElement = item instanceof Element ? (Element) item : null;
            if (entryElement != null) {
                String title = getElementText(entryElement, "http://www.w3.org/2005/Atom", "title");
                String trimmedTitle = StringsKt.trim(title).toString();
                if (!StringsKt.isBlank(trimmedTitle)) {
                    ListIterator it = collectLinks(entryElement).listIterator(0);
                    Object match = null;
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Object element = it.next();
                        String type = ((Element) element).getAttribute("type");
                        Intrinsics.checkNotNullExpressionValue(type, "getAttribute(...)");
                        // Parameters after ';' are ignored. For example,
                        // "application/atom+xml;profile=opds-catalog;kind=navigation" reduces to
                        // "application/atom+xml" and matches, case-insensitively.
                        String detectedType = StringsKt.trim(StringsKt.substringBefore(type, ';', type)).toString();
                        String rel = ((Element) element).getAttribute("rel");
                        Intrinsics.checkNotNullExpressionValue(rel, "getAttribute(...)");
                        // A navigation link is an Atom feed link without a rel.
                        boolean isNavigationLink = StringsKt.equals(detectedType, "application/atom+xml", true) && StringsKt.isBlank(StringsKt.trim(rel).toString());
                        if (isNavigationLink) {
                            match = element;
                            break;
                        }
                    }
                    Element linkElement = (Element) match;
                    // Entries with no qualifying link, or with a blank href, are left out rather
                    // than added with an empty URL.
                    if (linkElement != null) {
                        String href = linkElement.getAttribute("href");
                        Intrinsics.checkNotNullExpressionValue(href, "getAttribute(...)");
                        String detectedHref = StringsKt.trim(href).toString();
                        if (!StringsKt.isBlank(detectedHref)) {
                            navigation.add(new OpdsNavigationEntry(trimmedTitle, (String) normalizer.resolve(detectedHref)));
                        }
                    }
                }
            }
        }
        return navigation;
    }
}
