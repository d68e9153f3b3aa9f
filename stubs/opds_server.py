#!/usr/bin/env python3
"""Stand-in for the OPDS catalog server the app browses (its "QBooksUrl" setting), Python 3 standard library only.

It builds an OPDS (Atom) catalog from a folder of EPUB and FB2 files it is given: titles, authors, genres and
covers are read from the files themselves (EPUB: META-INF/container.xml -> OPF; FB2: description/title-info).

Start:  python3 stubs/opds_server.py BOOKS_DIR [--port 0] [--host 127.0.0.1] [--page-size 10]
It prints "listening on http://HOST:PORT/opds" once ready; point the app's catalog address there.

- GET /opds                 root feed: navigation entries (Новые книги, Авторы, Жанры) and the first page of books
- GET /opds?page=N, /opds/new?page=N   acquisition feeds, paged; every page but the last has a feed-level rel="next"
- GET /opds/search?searchTerm=Q        books whose title or author holds every word of Q (case-insensitive), paged
- GET /opds/authors, /opds/genres      navigation feeds; /opds/author/N and /opds/genre/N list their books
- GET /opds/download/N      302 redirect to /files/N.<epub|fb2>, the book file itself (with Content-Length)
- GET /covers/N             the book's cover image (404 when the book has none)
Anything else answers 404 (so /healthz and /api/books do not look like a JSON catalog).
"""
import argparse
import base64
import html
import os
import posixpath
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit
from xml.etree import ElementTree

ATOM = "http://www.w3.org/2005/Atom"
NAV_TYPE = "application/atom+xml;profile=opds-catalog;kind=navigation"
ACQ_TYPE = "application/atom+xml;profile=opds-catalog;kind=acquisition"
MIME = {"epub": "application/epub+zip", "fb2": "application/x-fictionbook+xml"}


def local(tag):
    return tag.rsplit("}", 1)[-1]


def children(elem, name):
    return [e for e in elem.iter() if local(e.tag) == name]


def text_of(elem, name):
    for e in children(elem, name):
        value = "".join(e.itertext()).strip()
        if value:
            return value
    return ""


def parse_xml(data):
    if b"<!DOCTYPE" in data.upper():
        raise ValueError("DOCTYPE not accepted")
    return ElementTree.fromstring(data)


def read_epub(path):
    with zipfile.ZipFile(path) as z:
        container = parse_xml(z.read("META-INF/container.xml"))
        opf_path = children(container, "rootfile")[0].get("full-path")
        opf = parse_xml(z.read(opf_path))
        base = posixpath.dirname(opf_path)
        authors = ["".join(c.itertext()).strip() for c in children(opf, "creator")]
        genres = ["".join(c.itertext()).strip() for c in children(opf, "subject")]
        items = children(opf, "item")
        cover_id = next((m.get("content") for m in children(opf, "meta") if m.get("name") == "cover"), None)
        cover_item = next((i for i in items if "cover-image" in (i.get("properties") or "").split()
                           or (cover_id and i.get("id") == cover_id)), None)
        cover = None
        if cover_item is not None:
            name = posixpath.normpath(posixpath.join(base, cover_item.get("href")))
            try:
                cover = (z.read(name), cover_item.get("media-type") or "image/jpeg")
            except KeyError:
                cover = None
        return {"title": text_of(opf, "title"), "authors": [a for a in authors if a],
                "genres": [g for g in genres if g], "summary": text_of(opf, "description"),
                "language": text_of(opf, "language"), "cover": cover}


def read_fb2(path):
    with open(path, "rb") as f:
        root = parse_xml(f.read())
    info = next(iter(children(root, "title-info")), None)
    if info is None:
        return {"title": "", "authors": [], "genres": [], "summary": "", "language": "", "cover": None}
    authors = []
    for a in children(info, "author"):
        name = " ".join(text_of(a, p) for p in ("first-name", "middle-name", "last-name") if text_of(a, p))
        authors.append(name or text_of(a, "nickname"))
    cover = None
    for image in children(info, "image"):
        href = next((v for k, v in image.attrib.items() if local(k) == "href"), "").lstrip("#")
        binary = next((b for b in children(root, "binary") if b.get("id") == href), None)
        if binary is not None:
            cover = (base64.b64decode("".join(binary.itertext())), binary.get("content-type") or "image/jpeg")
            break
    return {"title": text_of(info, "book-title"), "authors": [a for a in authors if a],
            "genres": [g.text.strip() for g in children(info, "genre") if g.text and g.text.strip()],
            "summary": text_of(info, "annotation"), "language": text_of(info, "lang"), "cover": cover}


def load_books(folder):
    books = []
    for name in sorted(os.listdir(folder)):
        ext = name.rsplit(".", 1)[-1].lower()
        if ext not in MIME:
            continue
        path = os.path.join(folder, name)
        try:
            meta = read_epub(path) if ext == "epub" else read_fb2(path)
        except Exception as e:  # an unreadable file is left out of the catalog
            print("skipped %s: %s" % (name, e), file=sys.stderr)
            continue
        meta.update(id=len(books) + 1, path=path, ext=ext, title=meta["title"] or name.rsplit(".", 1)[0])
        books.append(meta)
    return books


class Catalog:
    def __init__(self, books, page_size):
        self.books = books
        self.page_size = page_size
        self.authors = sorted({a for b in books for a in b["authors"]})
        self.genres = sorted({g for b in books for g in b["genres"]})

    def search(self, query):
        words = query.lower().split()
        return [b for b in self.books
                if all(w in (b["title"] + " " + " ".join(b["authors"])).lower() for w in words)]


def esc(value):
    return html.escape(value, quote=True)


def feed(feed_id, title, entries, next_href=None):
    links = '<link rel="self" type="%s" href="%s"/>' % (ACQ_TYPE, esc(feed_id))
    if next_href:
        links += '<link rel="next" type="%s" href="%s"/>' % (ACQ_TYPE, esc(next_href))
    return ('<?xml version="1.0" encoding="utf-8"?>\n<feed xmlns="%s" xmlns:dc="http://purl.org/dc/terms/">'
            '<id>%s</id><title>%s</title><updated>2024-01-01T00:00:00Z</updated>%s%s</feed>'
            % (ATOM, esc(feed_id), esc(title), links, "".join(entries))).encode("utf-8")


def nav_entry(title, href):
    return ('<entry><title>%s</title><id>%s</id><updated>2024-01-01T00:00:00Z</updated>'
            '<link type="%s" href="%s"/></entry>' % (esc(title), esc(href), NAV_TYPE, esc(href)))


def book_entry(b):
    authors = "".join("<author><name>%s</name></author>" % esc(a) for a in b["authors"])
    cover = ('<link rel="http://opds-spec.org/image" type="%s" href="/covers/%d"/>' % (b["cover"][1], b["id"])
             if b["cover"] else "")
    summary = "<summary>%s</summary>" % esc(b["summary"]) if b["summary"] else ""
    language = "<dc:language>%s</dc:language>" % esc(b["language"]) if b["language"] else ""
    return ('<entry><id>urn:caldeno-stub:book:%d</id><title>%s</title>%s<updated>2024-01-01T00:00:00Z</updated>%s%s%s'
            '<link rel="http://opds-spec.org/acquisition" type="%s" href="/opds/download/%d"/></entry>'
            % (b["id"], esc(b["title"]), authors, summary, language, cover, MIME[b["ext"]], b["id"]))


class Handler(BaseHTTPRequestHandler):
    catalog = None

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body=b"", ctype="application/atom+xml;charset=utf-8", headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def paged(self, path, title, books, query, extra=()):
        page = max(0, int((query.get("page") or ["0"])[0] or 0))
        size = self.catalog.page_size
        chunk = books[page * size:(page + 1) * size]
        params = {k: v[0] for k, v in query.items() if k != "page"}
        next_href = None
        if (page + 1) * size < len(books):
            params["page"] = str(page + 1)
            next_href = path + "?" + "&".join("%s=%s" % (k, quote(v)) for k, v in params.items())
        entries = (list(extra) if page == 0 else []) + [book_entry(b) for b in chunk]
        self.send(200, feed(path, title, entries, next_href))

    def do_GET(self):
        url = urlsplit(self.path)
        path, query = url.path.rstrip("/") or "/", parse_qs(url.query)
        c = self.catalog
        parts = path.strip("/").split("/")
        try:
            if path == "/opds":
                nav = [nav_entry("Новые книги", "/opds/new"), nav_entry("Авторы", "/opds/authors"),
                       nav_entry("Жанры", "/opds/genres")]
                return self.paged(path, "Каталог", c.books, query, nav)
            if path == "/opds/new":
                return self.paged(path, "Новые книги", list(reversed(c.books)), query)
            if path == "/opds/search":
                term = (query.get("searchTerm") or [""])[0]
                return self.paged(path, "Поиск: " + term, c.search(term), query)
            if path == "/opds/authors":
                return self.send(200, feed(path, "Авторы", [nav_entry(a, "/opds/author/%d" % i)
                                                            for i, a in enumerate(c.authors)]))
            if path == "/opds/genres":
                return self.send(200, feed(path, "Жанры", [nav_entry(g, "/opds/genre/%d" % i)
                                                           for i, g in enumerate(c.genres)]))
            if len(parts) == 3 and parts[:2] in (["opds", "author"], ["opds", "genre"]):
                names = c.authors if parts[1] == "author" else c.genres
                name = names[int(parts[2])]
                books = [b for b in c.books if name in (b["authors"] if parts[1] == "author" else b["genres"])]
                return self.paged(path, name, books, query)
            if len(parts) == 3 and parts[:2] == ["opds", "download"]:
                b = c.books[int(parts[2]) - 1]
                return self.send(302, headers=[("Location", "/files/%d.%s" % (b["id"], b["ext"]))], ctype="text/plain")
            if len(parts) == 2 and parts[0] == "files":
                number, ext = parts[1].split(".", 1)
                b = c.books[int(number) - 1]
                if ext == b["ext"]:
                    with open(b["path"], "rb") as f:
                        return self.send(200, f.read(), MIME[b["ext"]])
            if len(parts) == 2 and parts[0] == "covers":
                b = c.books[int(parts[1]) - 1]
                if b["cover"]:
                    return self.send(200, b["cover"][0], b["cover"][1])
        except (ValueError, IndexError):
            pass
        self.send(404, b"not found", "text/plain")


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("books_dir")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--page-size", type=int, default=10)
    args = parser.parse_args()
    Handler.catalog = Catalog(load_books(args.books_dir), max(1, args.page_size))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("listening on http://%s:%d/opds" % (args.host, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
