"""Stand-in for Melbetia's hosted library server (LibrarySync's hosted mode) and its update
server (AppUpdater.check/download): one small HTTP server, Python 3 standard library only.

Start it, then put the address it prints in the app's Server setting (the Library dialog's
Server box, `sync_server` / LibrarySync.server):

    python3 stubs/server/library_server.py --port 0 --data /tmp/melbetia-server \
        [--master KEY] [--apk FILE --version-code N]

It binds 127.0.0.1 and prints one line "listening on http://127.0.0.1:PORT" once bound
(--port 0 picks a free port). Endpoints, base = http://127.0.0.1:PORT:
    POST /register    200 {"key": "<new key>"}
    GET  /            the library of the key in X-Melbetia-Key (200), 404 when it has none yet,
                      401 for a missing or never issued key; X-Melbetia-Master: 1 for the master key
    PUT  /            stores the body as that key's library (204), 401 for a missing or unknown key
    GET  /master      the master key's library (200) or 404
    GET  /update      {"versionCode": N, "url": "http://HOST/update.apk", "sizeBytes": N}, or 404
                      when started without --apk
    GET  /update.apk  the --apk file's bytes
Libraries are LibraryCodec's JSON, stored as received and handed back as-is. Storage lives in
--data: keys.json (the issued keys) and libraries/<key>.json, so a restart keeps everything.
"""
import argparse
import json
import os
import re
import secrets
import shutil
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Store:
    """Issued keys and one library file per key, under a data directory."""

    def __init__(self, data, master):
        self.data, self.master, self.lock = data, master, threading.Lock()
        os.makedirs(os.path.join(data, "libraries"), exist_ok=True)
        path = os.path.join(data, "keys.json")
        self.keys = set(json.load(open(path))) if os.path.exists(path) else set()

    def _write(self, path, data):
        # Written beside and then renamed, so a crash never leaves half a file.
        with open(path + ".tmp", "wb") as f:
            f.write(data)
        os.replace(path + ".tmp", path)

    def issue(self):
        key = secrets.token_urlsafe(24)  # 32 characters of [A-Za-z0-9_-]
        with self.lock:
            self.keys.add(key)
            self._write(os.path.join(self.data, "keys.json"), json.dumps(sorted(self.keys)).encode())
        return key

    def known(self, key):
        # The master key named at start counts as issued.
        return bool(key) and (key == self.master or key in self.keys)

    def _lib(self, key):
        return os.path.join(self.data, "libraries", key + ".json")

    def load(self, key):
        if not key or not os.path.exists(self._lib(key)):
            return None
        with self.lock, open(self._lib(key), "rb") as f:
            return f.read()

    def save(self, key, body):
        with self.lock:
            self._write(self._lib(key), body)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass  # quiet: a caller that never reads stderr must not block the server

    def reply(self, code, body=b"", ctype="application/json", headers=()):
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self):
        # "/", "" and "//update" (a Server setting ending in "/") all name the same place.
        return self.path.split("?")[0].strip("/")

    def key(self):
        return (self.headers.get("X-Melbetia-Key") or "").strip()

    def do_POST(self):
        if self.route() != "register":
            return self.reply(404)
        self.reply(200, json.dumps({"key": STORE.issue()}).encode())

    def do_PUT(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.route() != "":
            return self.reply(404)
        if not STORE.known(self.key()):
            return self.reply(401)
        STORE.save(self.key(), body)
        self.reply(204)

    def do_GET(self):
        route, key = self.route(), self.key()
        if route == "":
            if not STORE.known(key):
                return self.reply(401)
            master = [("X-Melbetia-Master", "1")] if key == STORE.master else []
            lib = STORE.load(key)
            return self.reply(200, lib, headers=master) if lib is not None else self.reply(404, headers=master)
        if route == "master":
            lib = STORE.load(STORE.master)
            return self.reply(200, lib) if lib is not None else self.reply(404)
        if route == "update" and ARGS.apk:
            # The file's address as the caller reached this server, e.g. http://127.0.0.1:8080/update.apk.
            url = "http://%s/update.apk" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
            offer = {"versionCode": ARGS.version_code, "url": url, "sizeBytes": os.path.getsize(ARGS.apk)}
            return self.reply(200, json.dumps(offer).encode())
        if route == "update.apk" and ARGS.apk:
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(os.path.getsize(ARGS.apk)))
            self.end_headers()
            with open(ARGS.apk, "rb") as f:
                shutil.copyfileobj(f, self.wfile)
            return
        self.reply(404)


if __name__ == "__main__":
    p = argparse.ArgumentParser(description="Melbetia library and update server stand-in")
    p.add_argument("--port", type=int, default=0, help="0 picks a free port")
    p.add_argument("--data", required=True, help="directory for keys.json and libraries/")
    p.add_argument("--master", default="", help="the master key")
    p.add_argument("--apk", help="the update file offered at /update")
    p.add_argument("--version-code", type=int, default=0, help="the offered file's versionCode")
    ARGS = p.parse_args()
    if ARGS.master and not re.fullmatch(r"[A-Za-z0-9_-]+", ARGS.master):
        p.error("--master: letters, digits, _ and - only (it names a file)")
    STORE = Store(ARGS.data, ARGS.master.strip())
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
