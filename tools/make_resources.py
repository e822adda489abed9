#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the formats the code reads them.

The art is blank: each image is one flat colour at the size the code cuts it to. The sounds are
short plain MIDI tunes and a tone made for this project. Run it from anywhere:
python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb):
    """A blank PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def image(width, height, rgb):
    """An image as the code reads it from a stream: a short length, then the PNG."""
    data = png(width, height, rgb)
    return struct.pack(">h", len(data)) + data


def midi(notes, step=240):
    """A one-track MIDI file playing the notes in turn, a quarter note each."""
    track = b"\0\xc0\x00"
    for note in notes:
        track += b"\0" + bytes([0x90, note, 90]) + bytes([0x81, 0x70]) + bytes([0x80, note, 0])
    track += b"\0\xff\x2f\0"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, step) + b"MTrk" + struct.pack(">I", len(track)) + track)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def b(*values):
    return struct.pack(">%db" % len(values), *values)


def h(value):
    return struct.pack(">h", value)


# Images by id, with the sizes the code cuts them to: 0 the menus' top icon, 1 arrows (halved both
# ways), 2 tiles (8 cells of 16), 3 and 5 the enemy sheets, 4 slide arrows (1 x 5 cells), 6 and 7
# the unit sheets, 8 off-screen markers (5 x 1), 9 the logo frame, 10 soft-key icons (2 x 1),
# 11 award cells (5 x 2).
IMAGES = [(64, 20, (150, 40, 40)), (12, 12, (230, 230, 230)), (128, 16, (110, 90, 60)), (64, 24, (200, 60, 60)),
          (5, 50, (230, 200, 60)), (96, 40, (160, 60, 160)), (32, 24, (60, 160, 220)), (32, 24, (60, 200, 120)),
          (75, 15, (240, 120, 40)), (120, 90, (50, 50, 80)), (24, 10, (200, 200, 200)), (100, 40, (200, 170, 60))]

# Frames: image id, x, y, width, height. 0-3 small enemy, 4-7 big enemy, 8-9 and 10-11 the units.
FRAMES = ([(3, 16 * i, 0, 16, 24) for i in range(4)] + [(5, 24 * i, 0, 24, 40) for i in range(4)]
          + [(6, 16 * i, 0, 16, 24) for i in range(2)] + [(7, 16 * i, 0, 16, 24) for i in range(2)])


def enemy(f):
    """An enemy type's 19 animations: 0 spawn, 1 attack, 2 walk, 4-5 disappear, 10 before a fall,
    12 landing, 17-18 turning."""
    states = [[] for _ in range(19)]
    states[0] = [f]
    states[1] = [f + 2, f + 2, f + 3, f + 3, f + 2, f + 2, f + 3, f + 3]
    states[2] = [f, f + 1, f, f + 1]
    states[4] = states[5] = [f + 3, f + 2, f + 3]
    states[10] = [f + 2] * 3
    states[12] = [f] * 2
    states[17] = states[18] = [f + 1] * 3
    return states


def unit(f):
    """A unit type's animations: 0 standing, 1 a shot."""
    states = [[] for _ in range(19)]
    states[0] = [f]
    states[1] = [f + 1, f + 1, f]
    return states


TYPES = [enemy(0), enemy(4), unit(8), unit(10)]

# Levels: the map each of the ten plays.
LEVEL_MAPS = [0, 1, 0, 1, 0, 1, 0, 1, 0, 1]
# Spawns (enemy index, pattern, steps before it) and waves (first spawn, count).
SPAWNS = [(0, 0, 10), (0, 1, 25), (1, 0, 25),
          (0, 2, 60), (0, 0, 20), (1, 1, 20), (0, 0, 20),
          (1, 2, 60), (0, 1, 15), (0, 0, 15), (1, 0, 20), (0, 2, 15),
          (0, 0, 60), (0, 1, 10), (0, 2, 10), (1, 0, 15), (1, 1, 15), (0, 0, 10)]
WAVES = [(0, 3), (3, 4), (7, 5), (12, 6)]
MAP_WIDTH, MAP_HEIGHT = 24, 13


def level_file():
    out = h(len(LEVEL_MAPS)) + bytes(LEVEL_MAPS)
    # startLevel, startHealth, startLives, startAmmo, timeLimit (s), bonusRate, playerSpeed, fireRate
    out += b(0, 3, 2, 40, 120, 2, 4, 3)
    out += bytes(range(8)) + b(8) + bytes([0, 1, 1, 1, 0, 0, 0, 0])  # tileMap, tileCount, tileTypes
    spawns = b"".join(bytes(s) for s in SPAWNS)
    out += b(len(SPAWNS)) + spawns + bytes(24 * 3 - len(spawns))
    out += b(len(WAVES)) + b"".join(bytes(w) for w in WAVES)
    # Entrance paths from the right edge onto the bottom, middle and top floors: pathData, pathX,
    # pathY, pathDelay, pathFlags.
    out += bytes([3, 3, 3]) + bytes([24, 24, 24]) + bytes([12, 8, 4]) + bytes([5, 5, 5]) + bytes([1, 1, 1])
    # mapWidth, mapHeight, mapDepth, mapFlags, mapCount, bossFlag, no script
    out += b(MAP_WIDTH, MAP_HEIGHT, 0, 0, 2, 0) + h(0)
    out += bytes([8, 16, 24])  # rowOffsets in half cells: the floors at 64, 128 and 192 pixels
    out += b(0, 0, 0) + h(0)  # mapScale, mapBonus, mapExtra, unused
    # Units: sprite type, range in cells, hp / 10; enemies: sprite type, kind, hits to destroy.
    out += h(2) + b(2, 3, 5) + h(0) + b(3, 5, 3) + h(0)
    out += h(2) + b(0, 1, 2) + h(0) + b(1, 3, 4) + h(0)
    out += b(len(IMAGES), len(FRAMES)) + b"".join(image(*i) for i in IMAGES) + b(0)
    # Sounds: 4 media (length, bytes, MIME subtype index 0 midi), 5 tone (note, ms, volume); then
    # the indices each fills.
    menu, play = midi([60, 64, 67, 72, 67, 64]), midi([57, 57, 60, 62, 64, 62, 60, 57])
    out += h(3)
    out += b(4) + h(len(menu)) + menu + b(0) + h(1) + b(0) + h(0)
    out += b(4) + h(len(play)) + play + b(0) + h(1) + b(1) + h(0)
    out += b(5, 72) + h(80) + b(80) + h(1) + b(6) + h(0)
    return out


def floors(middle, top):
    grid = [[0] * MAP_WIDTH for _ in range(MAP_HEIGHT)]
    grid[12] = [1] * MAP_WIDTH
    for col in range(middle, MAP_WIDTH):
        grid[8][col] = 2
    for col in range(top, MAP_WIDTH):
        grid[4][col] = 2
    return bytes(sum(grid, []))


def map_file(middle, top, patterns, units):
    """A map: its grid, its movement patterns (entrance path, then state, pixels a step, steps),
    its sprites (types, then how many of each) and its units (type, column, floor)."""
    out = floors(middle, top) + h(len(patterns)) + h(len(patterns))
    for p in patterns:
        out += h(len(p)) + bytes(v & 255 for v in p)
    out += h(2) + bytes([0, 1]) + h(2) + bytes([4, 3])
    out += b(len(units)) + b"".join(bytes(u) for u in units)
    return out


WALK, FALL, TURN = 2, 10, 17


def patterns(middle, top):
    """Bottom floor straight to the base; middle floor, then a fall; top floor with two turns and two
    falls. Enemies enter at x 336 and stop at 48."""
    mid_edge, top_edge = middle * 16 - 8, top * 16 - 8
    first = (336 - 48) // 4
    second = [1, WALK, 4, (336 - mid_edge) // 4, FALL, 0, 0, WALK, 4, (mid_edge - 48) // 4]
    third = [2, WALK, 4, 8, TURN, 0, 0, WALK, 4, 4, TURN, 0, 0, WALK, 4, (320 - top_edge) // 4, FALL, 0, 0,
             WALK, 4, (top_edge - mid_edge) // 4, FALL, 0, 0, WALK, 4, (mid_edge - 48) // 4]
    return [[0, WALK, 4, first], second, third]


def main():
    def write(name, data):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)

    os.makedirs(OUT, exist_ok=True)
    write("l", level_file())
    write("fr", b"".join(bytes(f) for f in FRAMES))
    spr = h(len(TYPES))
    for states in TYPES:
        spr += b(len(states)) + b"".join(b(len(s)) + bytes(s) for s in states)
    write("spr", spr)
    write("m0", map_file(8, 14, patterns(8, 14), [(0, 2, 2), (1, 10, 1)]))
    write("m1", map_file(6, 12, patterns(6, 12), [(0, 2, 2), (1, 8, 1)]))
    # The language list, then the keys loadDemoText looks for.
    write("lang", h(1) + utf("zh") + utf("demoMsg__zh") + utf("demoURL__zh"))
    # The language's text file: its presence makes zh a language; the text is in GameText.
    write("text__zh.txt", "中文\n".encode("utf-8"))
    write("lm", image(100, 100, (200, 200, 200)) + image(16, 8, (120, 120, 120)))
    write("br0", image(120, 60, (90, 90, 90)))
    write("cmcc.png", png(100, 40, (180, 180, 180)))
    write("starwavelogo.png", png(100, 40, (160, 160, 160)))
    write("11.mid", midi([64, 62, 60, 62, 64, 64, 64, 62, 62, 62, 64, 67, 67]))


if __name__ == "__main__":
    main()
