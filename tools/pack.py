#!/usr/bin/env python3
"""Writes src/main/resources/sr.ini (strings) and res.raw (packed entries) in the formats that
TrialMidlet.loadStrings and TrialMidlet.readResourceEntry read. The art is blank placeholders:
plain single-colour PNG images, and the sounds are silent WAV files.
Run from the project folder: python3 tools/pack.py"""
import struct
import zlib

STRINGS = {
    0: "Continue", 1: "High scores", 2: "Help", 7: "Sound", 8: "Vibration", 9: "Exit",
    10: "About", 12: "Back", 14: "Notice", 18: "Your name", 19: "Options", 21: "OK",
    22: "Cancel", 23: "The name needs at least 3 characters.", 26: "Saving failed.",
    31: "Play", 41: "Are you sure?", 42: "A racing game for MIDP 2.0 phones.\nVersion ",
    44: "Select", 45: "Settings", 51: "Results", 53: "Yes", 54: "No",
    55: "No high scores yet", 56: "Continue", 98: "30", 99: "The trial period is over.",
    120: "Vibration", 121: "Sound", 122: "on", 123: "off", 124: "Hints",
    182: "Meadow", 183: "Canyon", 184: "Harbour", 185: "Glacier", 186: "Volcano",
    201: "TrialMidlet\n",
    205: "Clear all five levels to enter the high scores. Good luck!",
    206: "Racers run down the track toward you. Press fire when one is close: the closer it "
         "is, the farther it flies and the more points it brings.\n",
    207: "Keys: 5 or fire hits, 2 and 8 or up and down move, the soft keys answer the panels "
         "and pause a round.\n",
    208: "A racer that reaches you costs a life. Reach the goal before the time runs out to "
         "win the level and play a bonus round, where every hit counts. A lost level can be "
         "retried from its start while tries are left, and Play offers to continue a saved "
         "game.\n",
    270: "Rookie", 271: "Rider", 272: "Racer", 273: "Pro", 274: "Champion", 275: "Legend",
    300: "Retry", 301: "Continue the saved game?", 302: "Retry the level?", 303: "Goal: ",
    304: "Time up!", 305: "No lives left!", 306: "Level cleared!", 307: "Level failed.",
    308: "Score: ", 309: "Bonus hits: ", 310: "All levels cleared!", 311: "Game over",
    312: "Lives: ", 313: "Choose a level",
}

# Per level: base speed, clock in seconds, racers on the track, lives, goal
LEVELS = [
    220, 20, 2, 3, 80,
    250, 22, 3, 3, 110,
    280, 24, 3, 3, 140,
    310, 26, 4, 3, 170,
    340, 28, 4, 3, 200,
]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def strings():
    body = struct.pack(">ii", len(STRINGS), max(STRINGS))
    for k in sorted(STRINGS):
        body += struct.pack(">i", k) + utf(STRINGS[k])
    head = struct.pack(">i", 1) + utf("en")
    return head + struct.pack(">i", len(head) + 4) + body


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def sex(images, sequences):
    """images: (image id, frame width, frame height); sequences: (loop, frames), a frame is
    (image index, cell, origin x, origin y, duration)."""
    b = struct.pack(">ih??B", 0, 4096, False, False, len(images))
    for i in images:
        b += struct.pack(">BBB", *i)
    b += struct.pack(">B", len(sequences))
    for loop, frames in sequences:
        b += struct.pack(">?B", loop, len(frames))
        for f in frames:
            b += struct.pack(">BBhhh??", f[0], f[1], f[2], f[3], f[4], False, False)
    return b


def wav(samples):
    data = b"\x80" * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data"
            + struct.pack("<I", len(data)) + data)


def resources():
    entries = {
        1: png(192, 16, (240, 236, 210)),      # panel frame: 9 tiles and 3 hint markers
        2: png(8, 8, (255, 210, 0)),           # menu marker
        3: png(10, 5, (255, 255, 255)),        # up arrow
        4: png(10, 5, (255, 255, 255)),        # down arrow
        5: png(176, 30, (200, 90, 20)),        # title image
        6: png(16, 16, (220, 30, 30)),         # racer
        7: png(64, 16, (230, 60, 200)),        # tumbling racer, 4 cells
        20: png(176, 220, (16, 32, 64)),       # title scene
        21: png(176, 220, (32, 64, 32)),       # track scene
        22: png(176, 220, (48, 32, 64)),       # question scene
        10: sex([(1, 16, 16)], [(False, [(0, c, 0, 0, 100) for c in range(12)])]),
        11: sex([(2, 8, 8)], [(True, [(0, 0, -4, -4, 200)])]),
        12: sex([(6, 16, 16)], [(True, [(0, 0, -8, -16, 100)])]),
        13: sex([(7, 16, 16)], [(True, [(0, c, -8, -8, 80) for c in range(4)])]),
        30: wav(400),                          # hit
        31: wav(800),                          # crash
        32: wav(1600),                         # end of a round
        40: b"".join(struct.pack(">i", v) for v in LEVELS),
    }
    ids = sorted(entries)
    index, data = b"", b""
    for i in ids:
        index += struct.pack(">BBii", i, 0, len(data), len(entries[i]))
        data += entries[i]
    packed = struct.pack(">B", len(ids)) + index + data
    return struct.pack(">i", len(packed)) + packed


with open("src/main/resources/sr.ini", "wb") as f:
    f.write(strings())
with open("src/main/resources/res.raw", "wb") as f:
    f.write(resources())
