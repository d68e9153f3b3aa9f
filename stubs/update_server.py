#!/usr/bin/env python3
"""Update-server stand-in for the app's updater (the "Argus" release server at https://updates.example).

Serves, from a release folder it is given:
  GET /api/apps/<slug>/releases/latest?platform=android&channel=stable
      -> 200 with the release manifest JSON the app's ReleaseFetcher reads, or 404 when the folder
         holds no APK or no version.txt
  GET /files/<name>.apk -> the APK bytes
The folder holds one *.apk and version.txt (the release version, e.g. 1.3.0); optional files:
package.txt (androidPackageName), notes.txt, version_code.txt, kind.txt (packageKind, default apk).
Size and sha256 are computed from the APK file on every request.

Usage: python3 stubs/update_server.py RELEASE_DIR [--port 8765] [--host 127.0.0.1]
Prints "listening on http://HOST:PORT" once ready. Python 3 standard library only.
"""
import argparse
import datetime
import hashlib
import json
import os
import sys
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, unquote


def read_text(folder, name):
    path = os.path.join(folder, name)
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        text = f.read().strip()
    return text or None


def find_apk(folder):
    names = sorted(n for n in os.listdir(folder) if n.lower().endswith(".apk"))
    return os.path.join(folder, names[0]) if names else None


def build_manifest(folder, slug, platform, channel, base_url):
    apk = find_apk(folder)
    version = read_text(folder, "version.txt")
    if apk is None or version is None:
        return None
    digest = hashlib.sha256()
    with open(apk, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            digest.update(chunk)
    name = os.path.basename(apk)
    published = datetime.datetime.fromtimestamp(os.path.getmtime(apk), datetime.timezone.utc)
    code = read_text(folder, "version_code.txt")
    return {
        "slug": slug,
        "name": slug,
        "summary": "Release %s of %s" % (version, slug),
        "description": "Built from %s" % name,
        "androidPackageName": read_text(folder, "package.txt"),
        "release": {
            "id": "%s-%s-%s" % (slug, platform, version),
            "version": version,
            "channel": channel,
            "platform": platform,
            "packageKind": read_text(folder, "kind.txt") or "apk",
            "androidVersionCode": int(code) if code and code.isdigit() else None,
            "downloadPath": "%s/files/%s" % (base_url, name),
            "originalFileName": name,
            "contentType": "application/vnd.android.package-archive",
            "packageSizeBytes": os.path.getsize(apk),
            "sha256": digest.hexdigest(),
            "publishedAt": published.strftime("%Y-%m-%dT%H:%M:%SZ"),
            "notes": read_text(folder, "notes.txt"),
        },
    }


class Handler(BaseHTTPRequestHandler):
    folder = "."

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def not_found(self):
        self.send(404, b'{"error":"not found"}', "application/json")

    def do_GET(self):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        query = dict(p.split("=", 1) for p in url.query.split("&") if "=" in p)
        if len(parts) == 5 and parts[:2] == ["api", "apps"] and parts[3:] == ["releases", "latest"]:
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            manifest = build_manifest(self.folder, parts[2], query.get("platform", "android"),
                                      query.get("channel", "stable"), "http://" + host)
            if manifest is None:
                return self.not_found()
            return self.send(200, json.dumps(manifest, ensure_ascii=False).encode("utf-8"), "application/json")
        if len(parts) == 2 and parts[0] == "files":
            apk = find_apk(self.folder)
            if apk is None or os.path.basename(apk) != parts[1]:
                return self.not_found()
            with open(apk, "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        return self.not_found()

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        sys.stderr.write("update_server: " + fmt % args + "\n")


def main():
    parser = argparse.ArgumentParser(description="Update-server stand-in serving a release manifest and APK.")
    parser.add_argument("folder")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    Handler.folder = os.path.abspath(args.folder)
    server = HTTPServer((args.host, args.port), Handler)
    print("listening on http://%s:%d" % server.server_address[:2], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
