"""Builds the small EPUB and FB2 books the reader tests open (written to the given folder)."""
import os
import sys
import zipfile

CHAPTER = """<?xml version="1.0" encoding="utf-8"?>
<html xmlns="http://www.w3.org/1999/xhtml"><head><title>{title}</title></head>
<body><h1>{title}</h1>{paragraphs}</body></html>"""


def epub(path, chapters=3, paragraphs=40):
    with zipfile.ZipFile(path, 'w') as book:
        book.writestr(zipfile.ZipInfo('mimetype'), 'application/epub+zip')
        book.writestr('META-INF/container.xml', '<?xml version="1.0"?><container version="1.0" '
                      'xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles>'
                      '<rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/>'
                      '</rootfiles></container>')
        items, spine, nav = [], [], []
        for n in range(1, chapters + 1):
            text = ''.join('<p>Глава {0}, абзац {1}. Lorem ipsum dolor sit amet, consectetur adipiscing elit, '
                           'sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.{2}</p>'
                           .format(n, i, ' Маяк.' if (n, i) == (2, 7) else '') for i in range(paragraphs))
            book.writestr('OEBPS/ch%d.xhtml' % n, CHAPTER.format(title='Глава %d' % n, paragraphs=text))
            items.append('<item id="ch%d" href="ch%d.xhtml" media-type="application/xhtml+xml"/>' % (n, n))
            spine.append('<itemref idref="ch%d"/>' % n)
            nav.append('<li><a href="ch%d.xhtml">Глава %d</a></li>' % (n, n))
        book.writestr('OEBPS/nav.xhtml', '<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml" '
                      'xmlns:epub="http://www.idpf.org/2007/ops"><head><title>nav</title></head><body>'
                      '<nav epub:type="toc"><ol>%s</ol></nav></body></html>' % ''.join(nav))
        book.writestr('OEBPS/content.opf', '<?xml version="1.0" encoding="utf-8"?><package xmlns="http://www.idpf.org/2007/opf" '
                      'version="3.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">'
                      '<dc:identifier id="id">test-book</dc:identifier><dc:title>Тестовая книга</dc:title>'
                      '<dc:language>ru</dc:language></metadata><manifest>'
                      '<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>%s'
                      '</manifest><spine>%s</spine></package>' % (''.join(items), ''.join(spine)))


def fb2(path, sections=3, paragraphs=40):
    body = ''.join('<section><title><p>Часть {0}</p></title>{1}</section>'.format(
        n, ''.join('<p>Часть {0}, абзац {1}. Lorem ipsum dolor sit amet, consectetur adipiscing elit.{2}</p>'
                   .format(n, i, ' Маяк.' if (n, i) == (2, 7) else '') for i in range(paragraphs)))
        for n in range(1, sections + 1))
    with open(path, 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?><FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" '
                  'xmlns:l="http://www.w3.org/1999/xlink"><description><title-info><book-title>Тестовая книга</book-title>'
                  '</title-info></description><body>%s<p>See <a l:href="https://example.org/x">site</a>.</p></body></FictionBook>' % body)


if __name__ == '__main__':
    folder = sys.argv[1]
    os.makedirs(folder, exist_ok=True)
    epub(os.path.join(folder, 'book.epub'))
    fb2(os.path.join(folder, 'book.fb2'))
