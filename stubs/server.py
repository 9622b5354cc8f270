#!/usr/bin/env python3
"""Stand-in for the podcast servers that can't be had here: one small HTTP server on loopback
(127.0.0.1, port 8626 or the first argument) serving what stubs/files holds: podcast feeds
(RSS) and episode files. A missing file is a 404. A request ending in "?slow" gets the file in
512-byte pieces a quarter second apart, like a slow network.
Run: python3 stubs/server.py [port]"""
import functools
import http.server
import os
import sys
import time
import urllib.parse

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")


class Handler(http.server.SimpleHTTPRequestHandler):
    extensions_map = {**http.server.SimpleHTTPRequestHandler.extensions_map,
                      ".xml": "application/rss+xml", ".mp3": "audio/mpeg", ".ogg": "audio/ogg"}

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
    server.serve_forever()


if __name__ == "__main__":
    main()
