#!/usr/bin/env python3
"""Stand-in for the TTS device-enrolment service and the audiobook API (Python 3 standard library only).

It plays both fixed hosts of the app on one local port: the enrolment service (".../v1/devices/enroll")
and the audiobook API (".../health", ".../v1/audiobooks[/<id>[/file]]"); any path prefix is accepted, so
the app's two settings point at e.g. http://127.0.0.1:PORT/tts/ and http://127.0.0.1:PORT/caldeno-tts/.

Start:  python3 stubs/tts_server.py [--port 0] [--host 127.0.0.1] [--work DIR]
It prints "listening on http://HOST:PORT/" and "pairing code: NNNNNN" (a one-time code) at start.

- POST .../v1/devices/enroll  {"code","label"} -> {"token"} once per code, 403 for a wrong or used code.
- every other call needs "Authorization: Bearer <token>" (401 otherwise).
- GET  .../health -> {"status":"ok"}
- POST .../v1/audiobooks (multipart: title, author, book) -> the job. A worker thread extracts the
  EPUB/FB2 text (stages queued, extracting, loading_model, synthesizing, encoding, ready), speaks each
  chapter with espeak-ng and encodes the whole book with ffmpeg into an M4A (AAC). A file that is no
  EPUB/FB2, or a book without text, makes the job "failed" with an error.
- GET  .../v1/audiobooks/<id> -> status, stage, processedCharacters, totalCharacters, currentChapter,
  durationMs, chapters [{startMs,title}], error
- GET  .../v1/audiobooks/<id>/file -> the M4A (409 until ready)
- DELETE .../v1/audiobooks/<id> -> {"status":"deleted"} (stops a running job), 404 when unknown.
"""
import argparse
import html
import json
import os
import re
import secrets
import shutil
import subprocess
import sys
import tempfile
import threading
import uuid
import wave
import zipfile
import xml.etree.ElementTree as ET
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from posixpath import dirname, join, normpath

LOCK = threading.Lock()
STATE = {"code": None, "tokens": set(), "jobs": {}, "work": None}


class JobGone(Exception):
    pass


def _strip_ns(tag):
    return tag.rsplit("}", 1)[-1]


def _html_text(markup):
    markup = re.sub(r"(?is)<(script|style|head)\b.*?</\1>", " ", markup)
    markup = re.sub(r"(?i)<br\s*/?>|</(p|div|h[1-6]|li)>", "\n", markup)
    text = html.unescape(re.sub(r"<[^>]+>", " ", markup))
    return "\n".join(" ".join(line.split()) for line in text.splitlines() if line.strip())


def epub_chapters(path):
    with zipfile.ZipFile(path) as book:
        container = ET.fromstring(book.read("META-INF/container.xml"))
        opf_path = next(e.get("full-path") for e in container.iter() if _strip_ns(e.tag) == "rootfile")
        opf = ET.fromstring(book.read(opf_path))
        items = {e.get("id"): e.get("href") for e in opf.iter() if _strip_ns(e.tag) == "item"}
        chapters = []
        for ref in (e.get("idref") for e in opf.iter() if _strip_ns(e.tag) == "itemref"):
            name = normpath(join(dirname(opf_path), items[ref].split("#")[0]))
            markup = book.read(name).decode("utf-8", "replace")
            heading = re.search(r"(?is)<h[1-3][^>]*>(.*?)</h[1-3]>", markup) or \
                re.search(r"(?is)<title[^>]*>(.*?)</title>", markup)
            text = _html_text(markup)
            if text:
                title = _html_text(heading.group(1)) if heading else ""
                chapters.append((title or "Глава %d" % (len(chapters) + 1), text))
        return chapters


def fb2_chapters(path):
    root = ET.parse(path).getroot()
    chapters = []
    for body in (e for e in root if _strip_ns(e.tag) == "body"):
        sections = [e for e in body.iter() if _strip_ns(e.tag) == "section"
                    and not any(_strip_ns(c.tag) == "section" for c in e)] or [body]
        for section in sections:
            title_el = next((c for c in section if _strip_ns(c.tag) == "title"), None)
            title = " ".join("".join(title_el.itertext()).split()) if title_el is not None else ""
            paragraphs = [" ".join("".join(p.itertext()).split()) for p in section.iter()
                          if _strip_ns(p.tag) in ("p", "v") and (title_el is None or p not in list(title_el.iter()))]
            text = "\n".join(p for p in paragraphs if p)
            if text:
                chapters.append((title or "Глава %d" % (len(chapters) + 1), text))
    return chapters


def extract(path, filename):
    name = filename.lower()
    try:
        if name.endswith(".epub") or zipfile.is_zipfile(path):
            chapters = epub_chapters(path)
        else:
            chapters = fb2_chapters(path)
    except Exception as error:  # noqa: BLE001 - any parse error fails the job with its message
        raise ValueError("Не удалось прочитать книгу: %s" % error)
    if not chapters:
        raise ValueError("В книге нет текста")
    return chapters


def update(job_id, **fields):
    with LOCK:
        job = STATE["jobs"].get(job_id)
        if job is None or job["deleted"]:
            raise JobGone()
        job.update(fields)
        return job


def run_job(job_id):
    job = STATE["jobs"][job_id]
    folder = job["dir"]
    try:
        update(job_id, status="processing", stage="extracting")
        chapters = extract(job["source"], job["filename"])
        total = sum(len(text) for _, text in chapters)
        update(job_id, stage="loading_model", totalCharacters=total)
        voice = "ru" if re.search("[а-яА-ЯёЁ]", "".join(t for _, t in chapters)) else "en"
        processed, duration_ms, marks, parts = 0, 0, [], []
        for index, (title, text) in enumerate(chapters):
            update(job_id, stage="synthesizing", currentChapter=title)
            part = os.path.join(folder, "part-%04d.wav" % index)
            subprocess.run(["espeak-ng", "-v", voice, "-w", part, "--stdin"], input=text.encode("utf-8"),
                           check=True, capture_output=True)
            with wave.open(part) as w:
                length = int(w.getnframes() * 1000 / w.getframerate())
            marks.append({"startMs": duration_ms, "title": title})
            parts.append(part)
            processed += len(text)
            duration_ms += length
            update(job_id, processedCharacters=processed, durationMs=duration_ms, chapters=list(marks))
        update(job_id, stage="encoding", currentChapter=None)
        whole = os.path.join(folder, "book.wav")
        with wave.open(whole, "wb") as out:
            for i, part in enumerate(parts):
                with wave.open(part) as w:
                    if i == 0:
                        out.setparams(w.getparams())
                    out.writeframes(w.readframes(w.getnframes()))
        m4a = os.path.join(folder, "book.m4a")
        subprocess.run(["ffmpeg", "-loglevel", "error", "-y", "-i", whole, "-c:a", "aac", "-b:a", "48k", m4a],
                       check=True, capture_output=True)
        update(job_id, status="ready", stage="ready", file=m4a)
    except JobGone:
        shutil.rmtree(folder, ignore_errors=True)
    except Exception as error:  # noqa: BLE001
        message = str(error)
        if isinstance(error, subprocess.CalledProcessError):
            message = "%s: %s" % (error.cmd[0], error.stderr.decode("utf-8", "replace").strip())
        try:
            update(job_id, status="failed", stage="failed", error=message)
        except JobGone:
            pass


def public(job):
    keys = ("id", "status", "stage", "processedCharacters", "totalCharacters", "currentChapter",
            "durationMs", "chapters", "error")
    return {k: job[k] for k in keys}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("tts-stub: " + fmt % args + "\n")

    def reply(self, code, body=None, content_type="application/json"):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8") if content_type == "application/json" else body
        data = data or b""
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().strip().split(b";")[0], 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def authorized(self):
        header = self.headers.get("Authorization", "")
        with LOCK:
            ok = header.startswith("Bearer ") and header[7:] in STATE["tokens"]
        if not ok:
            self.reply(401, {"error": "unauthorized"})
        return ok

    def route(self):
        path = self.path.split("?")[0].rstrip("/")
        match = re.search(r"/v1/audiobooks(?:/([\w-]+))?(/file)?$", path)
        return path, match

    def do_POST(self):
        path, match = self.route()
        data = self.body()
        if path.endswith("/v1/devices/enroll"):
            try:
                code = str(json.loads(data.decode("utf-8")).get("code", "")).strip()
            except ValueError:
                return self.reply(400, {"error": "bad json"})
            with LOCK:
                good = STATE["code"] is not None and secrets.compare_digest(code, STATE["code"])
                if good:
                    STATE["code"] = None  # one-time
                    token = secrets.token_urlsafe(48)
                    STATE["tokens"].add(token)
            return self.reply(200, {"token": token}) if good else self.reply(403, {"error": "invalid code"})
        if not self.authorized():
            return
        if match and not match.group(1):
            message = BytesParser(policy=HTTP).parsebytes(
                b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + data)
            fields, book, filename = {}, None, "book"
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if name == "book":
                    book, filename = part.get_payload(decode=True), part.get_filename() or "book"
                else:
                    fields[name] = part.get_content()
            if book is None:
                return self.reply(400, {"error": "no book part"})
            job_id = uuid.uuid4().hex
            folder = os.path.join(STATE["work"], job_id)
            os.makedirs(folder)
            source = os.path.join(folder, "source")
            with open(source, "wb") as f:
                f.write(book)
            job = {"id": job_id, "status": "queued", "stage": "queued", "processedCharacters": 0,
                   "totalCharacters": 0, "currentChapter": None, "durationMs": 0, "chapters": [], "error": None,
                   "title": fields.get("title"), "author": fields.get("author"), "filename": filename,
                   "source": source, "dir": folder, "file": None, "deleted": False}
            with LOCK:
                STATE["jobs"][job_id] = job
                body = public(job)
            threading.Thread(target=run_job, args=(job_id,), daemon=True).start()
            return self.reply(200, body)
        self.reply(404, {"error": "not found"})

    def do_GET(self):
        path, match = self.route()
        if not self.authorized():
            return
        if path.endswith("/health"):
            return self.reply(200, {"status": "ok"})
        if match and match.group(1):
            with LOCK:
                job = STATE["jobs"].get(match.group(1))
                body = public(job) if job else None
                file = job["file"] if job else None
            if body is None:
                return self.reply(404, {"error": "no such job"})
            if not match.group(2):
                return self.reply(200, body)
            if body["status"] != "ready":
                return self.reply(409, {"error": "not ready"})
            with open(file, "rb") as f:
                return self.reply(200, f.read(), "audio/mp4")
        self.reply(404, {"error": "not found"})

    def do_DELETE(self):
        path, match = self.route()
        if not self.authorized():
            return
        if match and match.group(1) and not match.group(2):
            with LOCK:
                job = STATE["jobs"].pop(match.group(1), None)
                if job:
                    job["deleted"] = True
            if job is None:
                return self.reply(404, {"error": "no such job"})
            if job["status"] in ("ready", "failed"):
                shutil.rmtree(job["dir"], ignore_errors=True)
            return self.reply(200, {"status": "deleted"})
        self.reply(404, {"error": "not found"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--work", default=None, help="folder for uploads and audio (default: a temp folder)")
    args = parser.parse_args()
    STATE["work"] = args.work or tempfile.mkdtemp(prefix="tts-stub-")
    os.makedirs(STATE["work"], exist_ok=True)
    STATE["code"] = "%06d" % secrets.randbelow(1000000)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("listening on http://%s:%d/" % (args.host, server.server_address[1]), flush=True)
    print("pairing code: %s" % STATE["code"], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
