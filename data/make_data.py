#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources: plain single-colour images of the
sizes the code needs, a short looping MIDI tune, and the package /1.pkge built from data/pages
(a short count, that many UTF names, then that many short-length pages, big-endian)."""
import os, struct, zlib

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "..", "src", "main", "resources")


def png(name, w, h, paint):
    rows = b"".join(b"\0" + b"".join(struct.pack(">I", paint(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
    open(os.path.join(out, name), "wb").write(data)


def solid(rgb):
    return lambda x, y: rgb << 8 | 0xFF


TILES = [0xC8B078, 0x5A9A3A, 0xD8C8A0, 0xE8D020, 0xC05070, 0x707070, 0x3050C0, 0x205020, 0x908070, 0x804020]
CHARS = [0xD03030, 0x3050D0, 0x9040A0, 0x808080, 0x306030, 0x202020]
EFFECTS = [0xFF8000, 0x80E0FF, 0xC0C0C0, 0xFFE060, 0x60FFA0]


def tile(x, y):
    c = TILES[x // 16]
    return (c << 8 | 0xFF) if (x % 16 and y % 8) else ((c >> 1) & 0x7F7F7F) << 8 | 0xFF


def char(x, y):
    # 8 cells a row, two a direction (up-right, down-right, down-left, up-left): a body, a head
    # on the facing side and a foot that swaps between the two frames.
    cell, cx, cy = x // 16, x % 16, y % 24
    direction, step = cell // 2, cell % 2
    right = direction in (0, 1)
    if 2 <= cy < 10 and (8 if right else 2) <= cx < (14 if right else 8):
        return 0xF0C8A0FF
    if 10 <= cy < 20 and 3 <= cx < 13:
        return CHARS[y // 24] << 8 | 0xFF
    if 20 <= cy < 24 and (3 <= cx < 7 if step == 0 else 9 <= cx < 13):
        return 0x000000FF
    return 0


def effect(x, y):
    cx, cy, r = x % 16 - 7.5, y % 16 - 7.5, 3 + 1.2 * (x // 16)
    return EFFECTS[y // 16] << 8 | 0xFF if cx * cx + cy * cy <= r * r else 0


def button(x, y):
    if x < 36:
        return 0xFFFFFFFF if (x % 9 and y % 9) else 0x404040FF
    return 0xFF3300FF if abs(y - 5) <= (x - 36) // 2 else 0


def package():
    pages = sorted(f for f in os.listdir(os.path.join(here, "pages")) if f.endswith(".txt"))
    names = [p[:-4].encode() for p in pages]
    blobs = [open(os.path.join(here, "pages", p), "rb").read() for p in pages]
    data = struct.pack(">h", len(names)) + b"".join(struct.pack(">H", len(n)) + n for n in names)
    data += b"".join(struct.pack(">H", len(b)) + b for b in blobs)
    open(os.path.join(out, "1.pkge"), "wb").write(data)


def music():
    notes = [60, 64, 67, 72, 67, 64]
    track = b"".join(b"\x00\x90" + bytes([n, 80]) + b"\x60\x80" + bytes([n, 0]) for n in notes) + b"\x00\xff\x2f\x00"
    open(os.path.join(out, "music.mid"), "wb").write(
        b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


os.makedirs(out, exist_ok=True)
png("logo.png", 120, 40, solid(0xC03030))
png("logo2.png", 120, 40, solid(0x3060C0))
png("press5.png", 120, 40, solid(0xE0A020))
png("splash.png", 176, 150, solid(0x402020))
png("grid.png", 8, 8, solid(0x202848))
png("buttons.png", 48, 10, button)
png("tiles.png", 16 * len(TILES), 8, tile)
png("chars.png", 128, 24 * len(CHARS), char)
png("effects.png", 64, 16 * len(EFFECTS), effect)
music()
package()
