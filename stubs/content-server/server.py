#!/usr/bin/env python3
"""Stand-in for the content servers the audio screen's tracks come from, which can't be had here.

One small HTTP server on localhost serves:
  /stream      an endless live stream (WAV), looping stream.wav; it counts the listeners connected
  /7.html      the stream server's statistics, computed from those listeners, in the
               comma-separated form: current,status,peak,limit,unique,bitrate,title
  /feed.xml    a podcast feed (RSS 2.0) with one item, with its enclosure, per file in audio/
  /audio/NAME  the audio files themselves

Usage: python3 stubs/content-server/server.py [--port 8765]   (the port the track arrays name)
"""
import argparse
import html
import os
import struct
import threading
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
AUDIO = os.path.join(HERE, "audio")
LISTENER_LIMIT = 32


def read_wav(path):
    """The (format chunk, sample bytes) of a PCM WAV file."""
    with open(path, "rb") as f:
        data = f.read()
    fmt, samples, pos = None, b"", 12
    while pos + 8 <= len(data):
        chunk_id, size = data[pos:pos + 4], struct.unpack("<I", data[pos + 4:pos + 8])[0]
        body = data[pos + 8:pos + 8 + size]
        if chunk_id == b"fmt ":
            fmt = body
        elif chunk_id == b"data":
            samples = body
        pos += 8 + size + (size & 1)
    return fmt, samples


class Stream:
    """The live stream: what it plays and who listens."""

    def __init__(self, path):
        self.title = os.path.splitext(os.path.basename(path))[0]
        self.fmt, self.samples = read_wav(path)
        channels, rate, byte_rate = struct.unpack("<HII", self.fmt[2:12])
        self.byte_rate = byte_rate
        self.lock = threading.Lock()
        self.current = self.peak = 0
        self.unique = set()

    def header(self):
        """A WAV header whose sizes say 'as long as it can be'."""
        size = 0xFFFFFFFF - 36
        return b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVE" + b"fmt " + struct.pack("<I", len(self.fmt)) \
            + self.fmt + b"data" + struct.pack("<I", size)

    def join(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.unique.add(address)

    def leave(self):
        with self.lock:
            self.current -= 1

    def statistics(self):
        with self.lock:
            status = 1
            bitrate = self.byte_rate * 8 // 1000
            return f"{self.current},{status},{self.peak},{LISTENER_LIMIT},{len(self.unique)},{bitrate},{self.title}"


class Handler(BaseHTTPRequestHandler):
    stream = None

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/stream":
            self.play()
        elif path == "/7.html":
            page = "<html><body>" + html.escape(self.stream.statistics()) + "</body></html>"
            self.send(200, "text/html", page.encode())
        elif path == "/feed.xml":
            self.send(200, "application/rss+xml", self.feed().encode())
        elif path.startswith("/audio/") and "/" not in path[7:] and os.path.isfile(os.path.join(AUDIO, path[7:])):
            with open(os.path.join(AUDIO, path[7:]), "rb") as f:
                self.send(200, "audio/wav", f.read())
        else:
            self.send(404, "text/html", b"<html><body>Not found</body></html>")

    def play(self):
        if self.stream.current >= LISTENER_LIMIT:
            self.send(503, "text/html", b"<html><body>Listener limit reached</body></html>")
            return
        self.stream.join(self.client_address[0])
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-name", self.stream.title)
            self.end_headers()
            self.wfile.write(self.stream.header())
            second = self.stream.byte_rate
            samples = self.stream.samples
            position = 0
            stop = threading.Event()
            while not stop.wait(1.0):
                chunk = (samples + samples)[position:position + second]
                position = (position + second) % len(samples)
                self.wfile.write(chunk)
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            self.stream.leave()

    def feed(self):
        base = f"http://{self.headers.get('Host', 'localhost')}"
        items = []
        for name in sorted(os.listdir(AUDIO)):
            path = os.path.join(AUDIO, name)
            title = os.path.splitext(name)[0].replace("-", " ").capitalize()
            items.append(f"""    <item>
      <title>{html.escape(title)}</title>
      <description>{html.escape(name)}, served by the content server.</description>
      <enclosure url="{base}/audio/{html.escape(name)}" length="{os.path.getsize(path)}" type="audio/wav"/>
      <pubDate>{formatdate(os.path.getmtime(path))}</pubDate>
    </item>""")
        return f"""<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
  <channel>
    <title>Content server podcast</title>
    <link>{base}/feed.xml</link>
    <description>The audio files the content server serves.</description>
{chr(10).join(items)}
  </channel>
</rss>
"""

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("CONTENT_SERVER_PORT", 8765)))
    args = parser.parse_args()
    Handler.stream = Stream(os.path.join(HERE, "stream.wav"))
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.daemon_threads = True
    print(f"content server on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
