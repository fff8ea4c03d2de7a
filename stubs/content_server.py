#!/usr/bin/env python3
"""Stand-in for the content server that the playlist's URLs name, which can't be had here.

Serves a few small generated tracks on 127.0.0.1:8765, where res/values/arrays.xml points:
each is a tone of raw bytes, and all but untagged.mp3 end in an ID3v1 tag (title, artist,
album, year) for the player's track details. Usage: python3 stubs/content_server.py [port]
"""
import functools
import http.server
import math
import os
import sys
import tempfile

TRACKS = {
    'morning.mp3': ('Morning', 'The Stand-ins', 'Samples', '2024'),
    'river.mp3': ('River', 'The Stand-ins', 'Samples', '2025'),
    'untagged.mp3': None,
}


def id3v1(title, artist, album, year):
    def field(text, size):
        return text.encode('latin-1')[:size].ljust(size, b'\0')
    return b'TAG' + field(title, 30) + field(artist, 30) + field(album, 30) + field(year, 4) + bytes(31)


def main():
    folder = tempfile.mkdtemp(prefix='acc-tracks-')
    tone = bytes(int(128 + 100 * math.sin(i / 8)) for i in range(16000))
    for name, tag in TRACKS.items():
        with open(os.path.join(folder, name), 'wb') as track:
            track.write(tone + (id3v1(*tag) if tag else b''))
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
    http.server.ThreadingHTTPServer(('127.0.0.1', port), handler).serve_forever()


if __name__ == '__main__':
    main()
