#!/usr/bin/env python3
"""Stand-in for the podcast servers that can't be had here: one small HTTP server on loopback
(127.0.0.1, port 8626 or the first argument) serving what stubs/files holds: podcast feeds
(RSS) and episode files; a missing file is a 404. /stream is a live stream (stubs/files/stream.mp3
sent over and over while the listener stays), and /7.html its SHOUTCAST-style status line:
current listeners, online, peak, max, unique listeners, bitrate, title; counted from the stream's
real connections. A request ending in "?slow" gets the file in 512-byte pieces a quarter
second apart, like a slow network.
Run: python3 stubs/server.py [port]"""
import functools
import http.server
import os
import sys
import threading
import time
import urllib.parse

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
MAX_LISTENERS = 32
BITRATE = 128
TITLE = "Mivorio Live"
lock = threading.Lock()
listeners = {"current": 0, "peak": 0, "unique": set()}


class Handler(http.server.SimpleHTTPRequestHandler):
    extensions_map = {**http.server.SimpleHTTPRequestHandler.extensions_map,
                      ".xml": "application/rss+xml", ".mp3": "audio/mpeg", ".ogg": "audio/ogg"}

    def do_GET(self):
        if self.path == "/7.html":
            with lock:
                line = "%d,1,%d,%d,%d,%d,%s" % (listeners["current"], listeners["peak"], MAX_LISTENERS,
                                                len(listeners["unique"]), BITRATE, TITLE)
            body = ("<html><body>%s</body></html>" % line).encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/html")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif self.path == "/stream":
            self.stream()
        else:
            super().do_GET()

    def stream(self):
        with open(os.path.join(ROOT, "stream.mp3"), "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-name", TITLE)
        self.end_headers()
        with lock:
            listeners["current"] += 1
            listeners["peak"] = max(listeners["peak"], listeners["current"])
            listeners["unique"].add(self.client_address[0])
        try:
            while True:
                # About the file's playing speed: BITRATE kbit a second.
                for i in range(0, len(data), BITRATE * 16):
                    self.wfile.write(data[i:i + BITRATE * 16])
                    time.sleep(0.125)
        except OSError:
            pass
        finally:
            with lock:
                listeners["current"] -= 1

    def copyfile(self, source, outputfile):
        if urllib.parse.urlsplit(self.path).query != "slow":
            return super().copyfile(source, outputfile)
        try:
            while piece := source.read(512):
                outputfile.write(piece)
                outputfile.flush()
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass  # the listener went away, e.g. a cancelled download


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8626
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=ROOT))
    server.daemon_threads = True
    server.serve_forever()


if __name__ == "__main__":
    main()
