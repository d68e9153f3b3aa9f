/*
 * The reading page. It renders the book the app serves at /book/current (EPUB with epub.js, FB2
 * from its XML) and talks to the app through window.AndroidBridge.postMessage (messages of
 * version 2: {version, type, payload}). The app calls the functions of window.readerShell.
 */
(function () {
  'use strict';

  var THEMES = {
    light: { background: '#ffffff', color: '#1f1f1f' },
    sepia: { background: '#f4ecd8', color: '#4b3b28' },
    dark: { background: '#1c1b1f', color: '#d9d4cc' }
  };
  var state = { format: null, prefs: null, book: null, rendition: null, toc: [], search: null, highlights: {} };

  function post(type, payload) {
    var message = JSON.stringify({ version: 2, type: type, payload: payload || {} });
    if (window.AndroidBridge && window.AndroidBridge.postMessage) window.AndroidBridge.postMessage(message);
  }

  function fail(stage, error, recoverable) {
    post('error', {
      stage: stage,
      code: (error && error.name) || 'Error',
      message: 'Не удалось открыть книгу' + (error && error.message ? ': ' + error.message : ''),
      recoverable: recoverable !== false
    });
  }

  function clamp(value, low, high) { return Math.min(high, Math.max(low, value)); }

  // ---------------------------------------------------------------- EPUB

  var epub = {
    open: function (data, payload) {
      var book = state.book = ePub(data);
      state.spines = null;
      // A file epub.js cannot open never gets ready: it reports openFailed, which fails the load.
      var failed = new Promise(function (resolve, reject) { book.on('openFailed', reject); });
      var viewer = document.getElementById('viewer');
      var rendition = state.rendition = book.renderTo(viewer, {
        width: '100%', height: '100%', spread: 'none', allowScriptedContent: false,
        flow: payload.preferences.verticalScroll ? 'scrolled-doc' : 'paginated'
      });
      Object.keys(THEMES).forEach(function (name) {
        rendition.themes.register(name, { body: { background: THEMES[name].background, color: THEMES[name].color } });
      });
      epub.apply(payload.preferences);
      rendition.hooks.content.register(epub.onContent);
      rendition.on('relocated', epub.onRelocated);
      rendition.on('selected', function (cfiRange, contents) {
        var text = String(contents.window.getSelection() || '').trim();
        if (text) epub.postSelection(text, cfiRange);
      });
      book.loaded.navigation.then(function (nav) {
        var items = [];
        (function walk(list, depth) {
          list.forEach(function (item) {
            items.push({ href: item.href, label: (item.label || '').trim(), depth: depth });
            if (item.subitems && item.subitems.length) walk(item.subitems, depth + 1);
          });
        })(nav.toc || [], 0);
        state.toc = items;
        post('toc', { items: items });
      });
      return Promise.race([failed, book.ready.then(function () {
        if (payload.cachedLocations) {
          try { book.locations.load(payload.cachedLocations); epub.located(book); } catch (e) { payload.cachedLocations = null; }
        }
        var target = payload.locator && payload.locator.cfi ? payload.locator.cfi
          : (typeof payload.locator === 'string' ? payload.locator : undefined);
        var shown = rendition.display(target);
        if (!payload.cachedLocations) {
          book.locations.generate(1600).then(function () {
            epub.located(book);
            post('paginationCache', { locations: book.locations.save() });
            if (!target && payload.progress > 0) epub.goToProgress(payload.progress);
            else epub.report(rendition.currentLocation());
          });
        } else if (!target && payload.progress > 0) {
          shown = shown.then(function () { return epub.goToProgress(payload.progress); });
        }
        return shown.then(function () {
          // Pages are epub.js locations; until they are known the total is 1, which the app reads as unknown.
          post('bookReady', { totalPages: state.spines ? Math.max(1, book.locations.length()) : 1 });
        });
      })]);
    },
    onContent: function (contents) {
      var doc = contents.document;
      doc.addEventListener('click', function (event) {
        var link = event.target.closest && event.target.closest('a[href]');
        if (!link) return;
        var href = link.getAttribute('href');
        if (/^(https?:|mailto:)/i.test(href)) {
          event.preventDefault();
          event.stopPropagation();
          post('externalLink', { url: href });
        } else {
          post('navigation', {});
        }
      }, true);
      doc.addEventListener('selectionchange', function () {
        if (!String(doc.getSelection() || '').trim()) post('selection', { text: '' });
      });
      gestures.attach(doc);
    },
    onRelocated: function (location) { epub.report(location); },
    // Once the locations are known: the spine item of each, so a chapter's pages are its locations.
    located: function (book) {
      state.spines = [];
      for (var i = 0; i < book.locations.length(); i++) state.spines.push(new ePub.CFI(book.locations.cfiFromLocation(i)).spinePos);
    },
    report: function (location) {
      if (!location || !location.start || !state.spines) return;
      var book = state.book;
      var start = location.start;
      var total = Math.max(1, book.locations.length());
      var page = clamp((start.location || 0) + 1, 1, total);
      var first = state.spines.indexOf(start.index);
      var count = state.spines.filter(function (spine) { return spine === start.index; }).length;
      var progress = book.locations.length() ? book.locations.percentageFromCfi(start.cfi) : 0;
      post('progress', {
        progress: clamp(progress || 0, 0, 1),
        locator: { type: 'epub', cfi: start.cfi },
        chapter: epub.chapterOf(start.href),
        currentPage: page,
        totalPages: total,
        chapterCurrentPage: clamp(page - first, 1, Math.max(1, count)),
        chapterTotalPages: Math.max(1, count)
      });
    },
    chapterOf: function (href) {
      var found = null;
      var path = (href || '').split('#')[0];
      state.toc.forEach(function (item) {
        if (!found && item.href.split('#')[0].replace(/^.*\//, '') === path.replace(/^.*\//, '')) found = item.label;
      });
      return found;
    },
    postSelection: function (text, cfiRange) {
      var location = state.rendition.currentLocation();
      var start = (location && location.start) || {};
      post('selection', {
        text: text,
        locator: { type: 'epub', cfi: cfiRange },
        progress: state.book.locations.length() ? state.book.locations.percentageFromCfi(cfiRange) : 0,
        currentPage: (start.location || 0) + 1,
        totalPages: Math.max(1, state.book.locations.length()),
        chapter: epub.chapterOf(start.href)
      });
    },
    goToProgress: function (progress) {
      var book = state.book;
      if (!book.locations.length()) return state.rendition.display(book.spine.get(Math.floor(progress * (book.spine.length - 1))).href);
      return state.rendition.display(book.locations.cfiFromPercentage(progress));
    },
    apply: function (prefs) {
      var themes = state.rendition.themes;
      themes.select(prefs.theme in THEMES ? prefs.theme : 'light');
      themes.font(prefs.fontFamily);
      themes.fontSize(prefs.fontSize + 'px');
      themes.override('line-height', String(prefs.lineHeight));
      themes.override('text-align', prefs.textAlign);
      var viewer = document.getElementById('viewer');
      viewer.style.left = viewer.style.right = prefs.margin + 'px';
      if (state.rendition.manager) state.rendition.resize();
      var flow = prefs.verticalScroll ? 'scrolled-doc' : 'paginated';
      if (state.rendition.settings.flow !== flow) state.rendition.flow(flow);
    },
    highlight: function (item) {
      var cfi = item.locator && item.locator.cfi;
      if (!cfi) return;
      state.rendition.annotations.highlight(cfi, { id: item.id }, null, 'hl', { fill: item.color || '#F8D8A1', 'fill-opacity': '0.45' });
    },
    unhighlight: function (cfi) { state.rendition.annotations.remove(cfi, 'highlight'); },
    search: function (query) {
      var book = state.book;
      return Promise.all(book.spine.spineItems.map(function (item) {
        return item.load(book.load.bind(book)).then(function () {
          var found = item.find(query);
          item.unload();
          return found;
        }).catch(function () { return []; });
      })).then(function (lists) {
        return [].concat.apply([], lists).map(function (hit) { return hit.cfi; });
      });
    },
    showHit: function (cfi, previous) {
      if (previous) state.rendition.annotations.remove(previous, 'underline');
      state.rendition.annotations.underline(cfi, {}, null, 'search-hit');
      return state.rendition.display(cfi);
    },
    next: function () { return state.rendition.next(); },
    previous: function () { return state.rendition.prev(); },
    goTo: function (target) { return state.rendition.display(target); },
    clearSelection: function () {
      state.rendition.getContents().forEach(function (contents) {
        var selection = contents.window.getSelection();
        if (selection) selection.removeAllRanges();
      });
    }
  };

  // ---------------------------------------------------------------- FB2

  var fb2 = {
    blocks: [], sections: [], page: 0,
    open: function (text, payload) {
      var xml = new DOMParser().parseFromString(text, 'application/xml');
      if (xml.getElementsByTagName('parsererror').length) throw new Error('FB2 XML');
      var images = {};
      Array.prototype.forEach.call(xml.getElementsByTagName('binary'), function (binary) {
        images[binary.getAttribute('id')] = 'data:' + (binary.getAttribute('content-type') || 'image/jpeg') + ';base64,' + binary.textContent.replace(/\s+/g, '');
      });
      var content = document.getElementById('fb2-content');
      content.innerHTML = '';
      fb2.blocks = [];
      fb2.sections = [];
      var toc = [];
      Array.prototype.forEach.call(xml.getElementsByTagName('body'), function (body, index) {
        fb2.convert(body, content, images, toc, -1, { id: 'b' + index, title: null, count: 0 });
      });
      document.getElementById('viewer').hidden = true;
      var host = document.getElementById('fb2');
      host.hidden = false;
      host.addEventListener('scroll', function () { if (state.prefs.verticalScroll) fb2.report(); });
      document.addEventListener('selectionchange', fb2.onSelection);
      content.addEventListener('click', function (event) {
        var link = event.target.closest && event.target.closest('a[href]');
        if (!link) return;
        event.preventDefault();
        var href = link.getAttribute('href');
        if (/^(https?:|mailto:)/i.test(href)) post('externalLink', { url: href });
        else if (href.charAt(0) === '#') { fb2.goToElement(document.getElementById(href.substring(1))); post('navigation', {}); }
      });
      gestures.attach(document);
      state.toc = toc;
      post('toc', { items: toc });
      fb2.apply(payload.preferences);
      if (payload.locator && payload.locator.sectionId !== undefined) fb2.goToLocator(payload.locator);
      else if (typeof payload.locator === 'string') fb2.goToLocator(payload.locator);
      else fb2.goToProgress(payload.progress || 0);
      post('bookReady', { totalPages: fb2.totalPages() });
      return Promise.resolve();
    },
    // Turns FB2 elements into HTML; sections get ids s0, s1 ... and each block its section offset.
    convert: function (node, parent, images, toc, depth, section) {
      Array.prototype.forEach.call(node.childNodes, function (child) {
        if (child.nodeType === 3) { parent.appendChild(document.createTextNode(child.nodeValue)); return; }
        if (child.nodeType !== 1) return;
        var name = child.localName, element;
        switch (name) {
          case 'section':
            element = document.createElement('div');
            element.id = 's' + fb2.sections.length;
            element.className = depth < 0 ? 'section top' : 'section';
            var info = { id: element.id, title: null, depth: depth + 1, count: 0 };
            fb2.sections.push(info);
            var title = child.getElementsByTagName('title')[0];
            if (title && title.parentNode === child) {
              info.title = title.textContent.replace(/\s+/g, ' ').trim();
              toc.push({ href: '#' + element.id, label: info.title, depth: Math.max(0, depth + 1) });
            }
            parent.appendChild(element);
            fb2.convert(child, element, images, toc, depth + 1, info);
            return;
          case 'title': element = document.createElement(depth <= 0 ? 'h1' : 'h2'); break;
          case 'subtitle': element = document.createElement('h3'); break;
          case 'p': case 'v': case 'text-author': element = document.createElement('p'); break;
          case 'empty-line': parent.appendChild(document.createElement('br')); return;
          case 'emphasis': element = document.createElement('em'); break;
          case 'strong': element = document.createElement('strong'); break;
          case 'a':
            element = document.createElement('a');
            element.setAttribute('href', child.getAttribute('l:href') || child.getAttributeNS('http://www.w3.org/1999/xlink', 'href') || '');
            break;
          case 'image':
            var ref = (child.getAttribute('l:href') || child.getAttributeNS('http://www.w3.org/1999/xlink', 'href') || '').replace(/^#/, '');
            if (images[ref]) { element = document.createElement('img'); element.src = images[ref]; parent.appendChild(element); fb2.addBlock(element, section); }
            return;
          case 'epigraph': case 'cite': case 'poem': case 'stanza':
            element = document.createElement('div');
            element.className = name === 'stanza' ? 'stanza' : name;
            break;
          case 'description': case 'binary': return;
          default: element = document.createElement('div');
        }
        if (child.getAttribute('id')) element.id = child.getAttribute('id');
        parent.appendChild(element);
        if (/^(p|h1|h2|h3)$/i.test(element.tagName)) fb2.addBlock(element, section);
        fb2.convert(child, element, images, toc, depth, section);
      });
    },
    addBlock: function (element, section) {
      element.dataset.section = section.id;
      element.dataset.offset = String(section.count++);
      fb2.blocks.push({ element: element, section: section.id });
    },
    host: function () { return document.getElementById('fb2'); },
    pageSize: function () { return state.prefs.verticalScroll ? fb2.host().clientHeight : fb2.host().clientWidth; },
    totalPages: function () {
      var host = fb2.host();
      var size = fb2.pageSize() || 1;
      return Math.max(1, Math.ceil((state.prefs.verticalScroll ? host.scrollHeight : host.scrollWidth) / size - 0.01));
    },
    currentPage: function () {
      var host = fb2.host();
      return Math.round((state.prefs.verticalScroll ? host.scrollTop : host.scrollLeft) / (fb2.pageSize() || 1));
    },
    pageOf: function (element) {
      var host = fb2.host();
      var rect = (element.getClientRects()[0] || element.getBoundingClientRect());
      var hostRect = host.getBoundingClientRect();
      var position = state.prefs.verticalScroll ? rect.top - hostRect.top + host.scrollTop : rect.left - hostRect.left + host.scrollLeft;
      return Math.max(0, Math.floor((position + 1) / (fb2.pageSize() || 1)));
    },
    showPage: function (page) {
      fb2.page = clamp(page, 0, fb2.totalPages() - 1);
      var host = fb2.host();
      if (state.prefs.verticalScroll) host.scrollTop = fb2.page * fb2.pageSize();
      else host.scrollLeft = fb2.page * fb2.pageSize();
      fb2.report();
    },
    firstBlockOnPage: function () {
      var page = state.prefs.verticalScroll ? Math.floor(fb2.host().scrollTop / (fb2.pageSize() || 1)) : fb2.currentPage();
      var low = 0, high = fb2.blocks.length - 1, found = null;
      while (low <= high) {
        var middle = (low + high) >> 1;
        if (fb2.pageOf(fb2.blocks[middle].element) >= page) { found = fb2.blocks[middle].element; high = middle - 1; } else low = middle + 1;
      }
      return found;
    },
    locatorOf: function (element) {
      return element ? { type: 'fb2', sectionId: element.dataset.section, offset: Number(element.dataset.offset) } : null;
    },
    chapterOf: function (element) {
      var node = element;
      while (node && node.id !== 'fb2-content') {
        if (/^s\d+$/.test(node.id)) {
          var info = fb2.sections[Number(node.id.substring(1))];
          if (info && info.title) return info.title;
        }
        node = node.parentNode;
      }
      return null;
    },
    report: function () {
      var total = fb2.totalPages();
      var page = clamp(state.prefs.verticalScroll ? Math.floor(fb2.host().scrollTop / (fb2.pageSize() || 1)) : fb2.currentPage(), 0, total - 1);
      var block = fb2.firstBlockOnPage();
      var sectionElement = block && document.getElementById(block.dataset.section);
      var chapterStart = sectionElement ? fb2.pageOf(sectionElement) : 0;
      var next = sectionElement && sectionElement.nextElementSibling;
      var chapterEnd = next ? Math.max(chapterStart, fb2.pageOf(next) - 1) : total - 1;
      post('progress', {
        progress: total > 1 ? page / (total - 1) : 1,
        locator: fb2.locatorOf(block),
        chapter: block ? fb2.chapterOf(block) : null,
        currentPage: page + 1,
        totalPages: total,
        chapterCurrentPage: Math.max(1, page - chapterStart + 1),
        chapterTotalPages: Math.max(1, chapterEnd - chapterStart + 1)
      });
    },
    find: function (locator) {
      if (typeof locator === 'string') {
        var parts = locator.split(':');
        locator = { sectionId: parts[1], offset: Number(parts[2]) };
      }
      return document.querySelector('[data-section="' + locator.sectionId + '"][data-offset="' + locator.offset + '"]')
        || document.getElementById(locator.sectionId);
    },
    goToElement: function (element) { if (element) fb2.showPage(fb2.pageOf(element)); },
    goToLocator: function (locator) { fb2.goToElement(fb2.find(locator)); },
    goToProgress: function (progress) { fb2.showPage(Math.round(progress * (fb2.totalPages() - 1))); },
    goTo: function (href) { fb2.goToElement(document.getElementById(String(href).replace(/^#/, ''))); },
    next: function () { fb2.showPage(fb2.currentPage() + 1); },
    previous: function () { fb2.showPage(fb2.currentPage() - 1); },
    apply: function (prefs) {
      var content = document.getElementById('fb2-content');
      var host = fb2.host();
      var keep = fb2.blocks.length ? fb2.firstBlockOnPage() : null;
      document.body.className = 'theme-' + (prefs.theme in THEMES ? prefs.theme : 'light');
      host.className = prefs.verticalScroll ? 'scrolled' : '';
      content.style.fontFamily = prefs.fontFamily;
      content.style.fontSize = prefs.fontSize + 'px';
      content.style.lineHeight = String(prefs.lineHeight);
      content.style.textAlign = prefs.textAlign;
      content.style.padding = '16px ' + prefs.margin + 'px';
      content.style.columnWidth = prefs.verticalScroll ? 'auto' : (host.clientWidth - 2 * prefs.margin) + 'px';
      content.style.columnGap = prefs.verticalScroll ? 'normal' : (2 * prefs.margin) + 'px';
      if (keep) fb2.goToElement(keep);
    },
    onSelection: function () {
      var selection = document.getSelection();
      var text = String(selection || '').trim();
      if (!text) { post('selection', { text: '' }); return; }
      var node = selection.anchorNode;
      while (node && !(node.dataset && node.dataset.section)) node = node.parentNode;
      if (!node) return;
      var locator = fb2.locatorOf(node);
      var range = selection.getRangeAt(0);
      locator.start = fb2.textOffset(node, range.startContainer, range.startOffset);
      locator.end = locator.start + range.toString().length;
      var total = fb2.totalPages();
      post('selection', {
        text: text, locator: locator, progress: total > 1 ? fb2.pageOf(node) / (total - 1) : 1,
        currentPage: fb2.pageOf(node) + 1, totalPages: total, chapter: fb2.chapterOf(node)
      });
    },
    textOffset: function (block, container, offset) {
      var walker = document.createTreeWalker(block, NodeFilter.SHOW_TEXT), count = 0, node;
      while ((node = walker.nextNode())) {
        if (node === container) return count + offset;
        count += node.nodeValue.length;
      }
      return count;
    },
    // Wraps the located characters of a block in <mark> elements of the highlight's colour.
    highlight: function (item) {
      var locator = item.locator;
      var block = locator && fb2.find(locator);
      if (!block) return;
      fb2.unhighlight(item.id);
      var start = locator.start || 0, end = locator.end || block.textContent.length;
      var walker = document.createTreeWalker(block, NodeFilter.SHOW_TEXT), count = 0, node, pieces = [];
      while ((node = walker.nextNode())) {
        var from = Math.max(start, count), to = Math.min(end, count + node.nodeValue.length);
        if (from < to) pieces.push([node, from - count, to - count]);
        count += node.nodeValue.length;
      }
      pieces.forEach(function (piece) {
        var range = document.createRange();
        range.setStart(piece[0], piece[1]);
        range.setEnd(piece[0], piece[2]);
        var mark = document.createElement('mark');
        mark.className = 'hl';
        mark.dataset.highlight = item.id;
        mark.style.background = item.color || '#F8D8A1';
        range.surroundContents(mark);
      });
    },
    unhighlight: function (id) {
      Array.prototype.forEach.call(document.querySelectorAll('mark[data-highlight="' + id + '"]'), function (mark) {
        var parent = mark.parentNode;
        while (mark.firstChild) parent.insertBefore(mark.firstChild, mark);
        parent.removeChild(mark);
        parent.normalize();
      });
    },
    search: function (query) {
      var needle = query.toLowerCase();
      return Promise.resolve(fb2.blocks.filter(function (block) {
        return block.element.textContent.toLowerCase().indexOf(needle) >= 0;
      }).map(function (block) { return block.element; }));
    },
    showHit: function (element, previous) {
      if (previous) previous.classList.remove('search-hit');
      element.classList.add('search-hit');
      fb2.goToElement(element);
    },
    clearSelection: function () { var selection = document.getSelection(); if (selection) selection.removeAllRanges(); }
  };

  // ---------------------------------------------------------------- gestures

  // Horizontal swipes turn pages (pageTurnMode swipe or tapSwipe); a vertical drag along the left
  // edge changes the brightness when the brightness gesture is on. Taps are the app's.
  var gestures = {
    attach: function (doc) {
      var start = null;
      doc.addEventListener('touchstart', function (event) {
        var touch = event.touches[0];
        start = event.touches.length === 1 ? { x: touch.clientX, y: touch.clientY, lastY: touch.clientY } : null;
      }, { passive: true });
      doc.addEventListener('touchmove', function (event) {
        var prefs = state.prefs;
        if (!start || !prefs.brightnessGesture) return;
        var width = doc.defaultView.innerWidth, height = doc.defaultView.innerHeight;
        if (start.x > width * 0.15) return;
        var y = event.touches[0].clientY;
        post('brightnessDelta', { delta: (start.lastY - y) / height * 100 });
        start.lastY = y;
      }, { passive: true });
      doc.addEventListener('touchend', function (event) {
        var prefs = state.prefs;
        if (!start || prefs.verticalScroll || prefs.pageTurnMode === 'tap') { start = null; return; }
        var touch = event.changedTouches[0];
        var dx = touch.clientX - start.x, dy = touch.clientY - start.y;
        var edge = prefs.brightnessGesture && start.x <= doc.defaultView.innerWidth * 0.15;
        start = null;
        if (edge || Math.abs(dx) < 50 || Math.abs(dx) < Math.abs(dy) * 1.5) return;
        if (dx < 0) shell.next(); else shell.previous();
      }, { passive: true });
    }
  };

  // ---------------------------------------------------------------- the app's calls

  // Locators arrive as objects ({type, cfi} or {type, sectionId, offset, start, end}) or raw strings.
  function sameLocator(a, b) {
    if (!a || !b) return false;
    if (typeof a === 'string' || typeof b === 'string') return (a.cfi || a) === (b.cfi || b);
    if (a.cfi || b.cfi) return a.cfi === b.cfi;
    return a.sectionId === b.sectionId && Number(a.offset) === Number(b.offset) && (a.start || 0) === (b.start || 0) && (a.end || 0) === (b.end || 0);
  }

  function renderer() { return state.format === 'fb2' ? fb2 : epub; }

  function whenOpen(action) {
    return function () {
      if (!state.format) return;
      try {
        var result = action.apply(null, arguments);
        if (result && result.catch) result.catch(function (error) { fail('navigation', error, true); });
      } catch (error) { fail('navigation', error, true); }
    };
  }

  var shell = window.readerShell = {
    loadBook: function (payload) {
      state.prefs = payload.preferences;
      state.format = null;
      document.body.className = 'theme-' + (payload.preferences.theme in THEMES ? payload.preferences.theme : 'light');
      if (document.title !== payload.title) document.title = payload.title || '';
      var format = String(payload.format).toLowerCase();
      fetch(payload.url).then(function (response) {
        if (!response.ok) throw new Error('HTTP ' + response.status);
        return format === 'fb2' ? response.text() : response.arrayBuffer();
      }).then(function (data) {
        state.format = format;
        return format === 'fb2' ? fb2.open(data, payload) : epub.open(data, payload);
      }).catch(function (error) {
        state.format = null;
        fail('load', error, true);
      });
    },
    goToLocator: whenOpen(function (locator) { return state.format === 'fb2' ? fb2.goToLocator(locator) : epub.goTo(locator.cfi || locator); }),
    goToProgress: whenOpen(function (progress) { return renderer().goToProgress(clamp(Number(progress) || 0, 0, 1)); }),
    goToChapter: whenOpen(function (href) { return renderer().goTo(href); }),
    next: whenOpen(function () { return renderer().next(); }),
    previous: whenOpen(function () { return renderer().previous(); }),
    applyPreferences: whenOpen(function (prefs) { state.prefs = prefs; renderer().apply(prefs); }),
    setHighlights: whenOpen(function (items) {
      Object.keys(state.highlights).forEach(function (id) {
        var known = state.highlights[id];
        if (state.format === 'fb2') fb2.unhighlight(id); else epub.unhighlight((known && known.cfi) || known);
      });
      state.highlights = {};
      (items || []).forEach(function (item) { state.highlights[item.id] = item.locator; renderer().highlight(item); });
    }),
    removeHighlight: whenOpen(function (locator) {
      Object.keys(state.highlights).forEach(function (id) {
        var known = state.highlights[id];
        if (sameLocator(known, locator)) {
          if (state.format === 'fb2') fb2.unhighlight(id); else epub.unhighlight(known.cfi || known);
          delete state.highlights[id];
        }
      });
    }),
    search: whenOpen(function (query) {
      shell.clearSearch();
      return renderer().search(String(query)).then(function (hits) {
        state.search = { query: String(query), hits: hits, index: hits.length ? 0 : -1 };
        if (hits.length) renderer().showHit(hits[0], null);
        post('search', { total: hits.length, currentIndex: state.search.index, query: state.search.query });
      });
    }),
    searchNext: whenOpen(function () { shell.moveSearch(1); }),
    searchPrevious: whenOpen(function () { shell.moveSearch(-1); }),
    moveSearch: function (step) {
      var search = state.search;
      if (!search || !search.hits.length) return;
      var previous = search.hits[search.index];
      search.index = (search.index + step + search.hits.length) % search.hits.length;
      renderer().showHit(search.hits[search.index], previous);
      post('search', { total: search.hits.length, currentIndex: search.index, query: search.query });
    },
    clearSearch: whenOpen(function () {
      var search = state.search;
      if (search && search.index >= 0) {
        var hit = search.hits[search.index];
        if (state.format === 'fb2') hit.classList.remove('search-hit'); else state.rendition.annotations.remove(hit, 'underline');
      }
      state.search = null;
    }),
    clearSelection: whenOpen(function () { renderer().clearSelection(); })
  };

  document.addEventListener('keydown', function (event) {
    if (event.key === 'ArrowRight') shell.next();
    else if (event.key === 'ArrowLeft') shell.previous();
    else if (event.key === 'Enter') post('toggleControls', {});
  });
  window.addEventListener('resize', function () {
    if (state.format === 'fb2') fb2.apply(state.prefs);
  });

  post('shellReady', {});
})();
