"""Checks the reading page (src/main/assets/reader_v2) in headless Chromium.

It serves the page's assets, a harness page that plays the app's part of the protocol, and a
small EPUB and FB2 book (and a text file named .epub, which must fail the load) at /book/current,
then opens the harness for each and checks the messages the page posted. Run: python3 src/test/web/run_reader_harness.py (needs chromium).
"""
import functools
import http.server
import json
import os
import subprocess
import sys
import tempfile
import threading

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, '..', '..', 'main', 'assets')
sys.path.insert(0, HERE)
import make_books  # noqa: E402


class Handler(http.server.SimpleHTTPRequestHandler):
    books = {}
    result = None
    done = threading.Event()

    def do_GET(self):
        path = self.path.split('?')[0]
        if path == '/book/current':
            fmt = self.path.split('format=')[-1]
            data = open(self.books[fmt], 'rb').read()
            self.send_response(200)
            self.send_header('Content-Type', 'application/epub+zip' if fmt == 'epub' else 'application/xml')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        elif path == '/harness.html':
            data = open(os.path.join(HERE, 'reader_harness.html'), 'rb').read()
            self.send_response(200)
            self.send_header('Content-Type', 'text/html; charset=utf-8')
            self.end_headers()
            self.wfile.write(data)
        else:
            super().do_GET()

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        Handler.result = self.rfile.read(length).decode('utf-8')
        self.send_response(204)
        self.end_headers()
        Handler.done.set()

    def log_message(self, *args):
        pass


def run(fmt, port):
    Handler.result = None
    Handler.done.clear()
    browser = subprocess.Popen(['chromium', '--headless', '--no-sandbox', '--disable-gpu', '--window-size=412,800',
                                '--remote-debugging-port=0', '--user-data-dir=' + tempfile.mkdtemp(),
                                'http://127.0.0.1:%d/harness.html?format=%s' % (port, fmt)],
                               stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    try:
        if not Handler.done.wait(90):
            raise AssertionError('%s: the harness wrote no result' % fmt)
    finally:
        browser.terminate()
        browser.wait(20)
    return json.loads(Handler.result)


def check(fmt, r):
    if fmt == 'broken':  # a text file named .epub: the page reports the failed load
        assert [e['payload']['stage'] for e in r['errors']] == ['load'], r
        return
    assert 'failure' not in r, (fmt, r.get('failure'), r.get('messageTypes'), r.get('errors'))
    assert not r['errors'], (fmt, r['errors'])
    assert r['bookReady']['totalPages'] >= 1
    assert [i['label'] for i in r['toc']['items']][:3] == (['Глава 1', 'Глава 2', 'Глава 3'] if fmt == 'epub' else ['Часть 1', 'Часть 2', 'Часть 3'])
    assert r['afterNext']['currentPage'] > r['first']['currentPage']
    assert r['afterPrevious']['currentPage'] == r['first']['currentPage'], (r['afterPrevious'], r['first'])
    assert 0.3 < r['afterHalf']['progress'] < 0.7
    assert r['afterChapter']['chapter'].endswith('2')
    assert r['afterLocator']['currentPage'] == r['afterNext']['currentPage']
    assert r['search']['total'] == 1 and r['search']['currentIndex'] == 0 and r['search']['query'] == 'Маяк'
    assert r['highlighted'] > r['removed'], (r['highlighted'], r['removed'])
    if fmt == 'epub':
        assert r['pagination'] == 1
        # one unit, locations: the total is known (or 1, unknown) at bookReady and a chapter is part of the book
        assert r['bookReady']['totalPages'] in (1, r['first']['totalPages']) and r['afterHalf']['totalPages'] == r['first']['totalPages']
        assert r['afterHalf']['chapterCurrentPage'] <= r['afterHalf']['chapterTotalPages'] < r['afterHalf']['totalPages'], r['afterHalf']
    assert r['messageTypes'][0] == 'shellReady'


def main():
    with tempfile.TemporaryDirectory() as folder:
        make_books.epub(os.path.join(folder, 'book.epub'))
        make_books.fb2(os.path.join(folder, 'book.fb2'))
        with open(os.path.join(folder, 'broken.epub'), 'w') as out:
            out.write('not a book')
        Handler.books = {'epub': os.path.join(folder, 'book.epub'), 'fb2': os.path.join(folder, 'book.fb2'),
                         'broken': os.path.join(folder, 'broken.epub')}
        server = http.server.ThreadingHTTPServer(('127.0.0.1', 0), functools.partial(Handler, directory=os.path.join(ASSETS, '..')))
        Handler.extensions_map['.js'] = 'text/javascript'
        threading.Thread(target=server.serve_forever, daemon=True).start()
        failed = False
        for fmt in ('epub', 'fb2', 'broken'):
            result = run(fmt, server.server_address[1])
            try:
                check(fmt, result)
                print('%s: ok (%s)' % (fmt, ', '.join(sorted(set(result['messageTypes'])))))
            except AssertionError as error:
                failed = True
                print('%s: FAILED %s\n%s' % (fmt, error, json.dumps(result, ensure_ascii=False)[:3000]))
        server.shutdown()
        sys.exit(1 if failed else 0)


if __name__ == '__main__':
    main()
