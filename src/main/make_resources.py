#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: placeholder art made of plain
single-colour rectangles, the charts, animations, scenes, tile maps, music and sound.
Run from the repository root: python3 src/main/make_resources.py"""
import os
import random
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(rgb, w=240, h=320):
    row = b'\0' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# ---- resmap13.bin (images) and resmap14.bin (sprite definitions and frames) ----
# Images 0..12 are the glyph colours, 13..22 the shared palette (all loaded at start through
# groups 0 and 3), 23..25 belong to the loading screen only (released when it closes).
PALETTE = [0xff4040, 0xff9040, 0xffd040, 0xc0ff40, 0x40ff60, 0x40ffd0, 0x40c0ff, 0x4070ff,
           0x9040ff, 0xff40d0, 0xffffff, 0xa0a0a0, 0x606060,
           0x203060, 0x4060a0, 0x7888b8, 0xffd040, 0xc03030, 0x30a050, 0x808080, 0x303030,
           0x8040a0, 0xff8000,
           0x101840, 0x404040, 0x40c040]
BG, ITEM, LIGHT, HI, RED, GREEN, GREY, DARK, PURPLE, ORANGE = range(13, 23)
COLOURS = [RED, GREEN, PURPLE, ORANGE, ITEM, GREY]

defs = []
def_index = {}


def sprite_def(d):
    d = tuple(d)
    if d not in def_index:
        def_index[d] = len(defs)
        defs.append(d)
    return def_index[d]


def box(img, x, y, w, h):
    """An image part given by its top-left on the 240x320 screen."""
    return [sprite_def([img, 0, 0, w, h]), x + w // 2 - 120, y + h // 2 - 160]


def cbox(img, w, h, dx=0, dy=0):
    """An image part centred on the frame's origin (the rect it is drawn at)."""
    return [sprite_def([img, 0, 0, w, h]), dx, dy]


def lay(x, y, w, h):
    """A layout rect, {id, x, y, w, h} once loaded."""
    return [sprite_def([-1, 0, 0, 0, w, h]), x + w // 2 - 120, y + h // 2 - 160]


DUMMY = [lay(0, 0, 2, 2)]  # every frame needs one part
groups = [[[] for _ in range(9)], [[] for _ in range(17)], [[] for _ in range(5)], [[] for _ in range(8)]]


def frame(g, s, *parts):
    groups[g][s].append([v for p in parts for v in p])


def frames(g, s, count):
    while len(groups[g][s]) < count:
        frame(g, s, *DUMMY)


# group 0 set 0: main menu; rect 0 the animation, rect 1 the six item slots
frame(0, 0, box(BG, 0, 0, 240, 320), box(ITEM, 20, 20, 200, 60),
      *[box(ITEM, 40, 154 + i * 24, 160, 20) for i in range(6)], lay(20, 90, 200, 40), lay(20, 150, 200, 150))
for k in range(6):
    frame(0, 0, cbox(RED + k, 30, 30, -80 + k * 32))
for i in range(6):
    frame(0, 0, cbox(HI, 168, 22, 0, 154 + i * 24 + 10 - 225))
# group 0 set 1: pause menu item rects
frame(0, 1, *[lay(40, 80 + i * 45, 160, 36) for i in range(4)])
# group 0 set 3: panel box; rects title, box, text, up arrow, down arrow; frames 1, 2 the arrows
frame(0, 3, box(LIGHT, 20, 40, 200, 200), lay(20, 48, 200, 20), lay(20, 40, 200, 200), lay(30, 76, 180, 140),
      lay(110, 66, 20, 8), lay(110, 222, 20, 8))
frame(0, 3, cbox(RED, 20, 8))
frame(0, 3, cbox(RED, 20, 8))
frame(0, 4, box(BG, 0, 0, 240, 320))  # slide transition frames
frame(0, 5, box(BG, 0, 0, 240, 320))
for s in (2, 6, 7, 8):
    frames(0, s, 1)

# group 1 set 0: loading screen; rect 0 the bar, rect 1 the spinner
frame(1, 0, box(23, 0, 0, 240, 320), lay(20, 250, 200, 16), lay(100, 120, 40, 40))
frame(1, 0, cbox(24, 200, 16))
frame(1, 0, cbox(25, 200, 16))
for k in range(4):
    frame(1, 0, cbox(25 if k % 2 else 24, 10 + 8 * k, 10 + 8 * k))
# group 1 set 1: mode select intro frames 0..3 (buttons slide in), buttons 4..7, restart panel 8..12
for k in range(4):
    frame(1, 1, box(BG, 0, 0, 240, 320), lay(20, 20, 200, 60),
          lay(40 - (3 - k) * 40, 120, 160, 50), lay(40 + (3 - k) * 40, 200, 160, 50))
frame(1, 1, cbox(HI, 168, 58), cbox(GREEN, 160, 50))
frame(1, 1, cbox(GREEN, 160, 50))
frame(1, 1, cbox(HI, 168, 58), cbox(PURPLE, 160, 50))
frame(1, 1, cbox(PURPLE, 160, 50))
frame(1, 1, box(DARK, 40, 100, 160, 120), lay(50, 115, 140, 36), lay(50, 165, 140, 36))
frame(1, 1, cbox(GREEN, 140, 36))
frame(1, 1, cbox(ORANGE, 140, 36))
frame(1, 1, cbox(HI, 148, 40), cbox(GREEN, 140, 36))
frame(1, 1, cbox(HI, 148, 40), cbox(ORANGE, 140, 36))
frames(1, 2, 1)
frames(1, 3, 1)
# group 1 set 4: character panel; rects 0..5 panels, 6 hint, 7..12 name boxes
frame(1, 4, box(BG, 0, 0, 240, 320), *[lay(6 + i * 38, 40, 36, 150) for i in range(6)], lay(20, 280, 200, 24),
      *[lay(40, 205, 160, 36) for i in range(6)])
for i in range(6):
    frame(1, 4, cbox(HI, 36, 150), cbox(COLOURS[i], 28, 142))
for i in range(6):
    frame(1, 4, cbox(COLOURS[i], 28, 142))
frame(1, 4, cbox(DARK, 160, 36))
# group 1 set 5: song challenge list; rects 0..2 cards, 3..6 texts; 1..5 cards, 6..10 locked cards
frame(1, 5, box(BG, 0, 0, 240, 320), lay(4, 40, 60, 80), lay(80, 30, 80, 100), lay(176, 40, 60, 80),
      lay(20, 150, 200, 24), lay(20, 180, 200, 24), lay(20, 210, 200, 24), lay(20, 240, 200, 60))
for i in range(5):
    frame(1, 5, cbox(COLOURS[i], 56, 76))
for i in range(5):
    frame(1, 5, cbox(GREY, 56, 76))
# group 1 set 6: free-play menu; 1, 2 selected items, 3, 4 the others
frame(1, 6, box(BG, 0, 0, 240, 320), lay(40, 110, 160, 44), lay(40, 180, 160, 44))
frame(1, 6, cbox(HI, 168, 52), cbox(GREEN, 160, 44))
frame(1, 6, cbox(HI, 168, 52), cbox(ORANGE, 160, 44))
frame(1, 6, cbox(GREEN, 160, 44))
frame(1, 6, cbox(ORANGE, 160, 44))
# group 1 set 7: song and difficulty select; 5 stage border, 6..9 stages, 17/18 bar on/off
frame(1, 7, box(BG, 0, 0, 240, 320), lay(20, 26, 200, 120), lay(20, 170, 200, 40), lay(20, 230, 200, 40),
      lay(20, 170, 200, 40), lay(20, 230, 200, 40), lay(20, 148, 60, 20), lay(20, 208, 60, 20))
frames(1, 7, 5)
frame(1, 7, cbox(HI, 200, 120))
for i in range(4):
    frame(1, 7, cbox(COLOURS[i], 188, 108))
frames(1, 7, 17)
frame(1, 7, cbox(HI, 200, 40), cbox(ITEM, 192, 32))
frame(1, 7, cbox(ITEM, 200, 40))
# group 1 set 8: ranking; rects 0..2 songs, 3 selector span, 4..7 column labels, 8..19 cells
frame(1, 8, box(BG, 0, 0, 240, 320), *[lay(14, 40 + 38 * i, 100, 34) for i in range(3)], lay(4, 38, 112, 114),
      *[lay(10 + 55 * j, 170, 55, 24) for j in range(4)],
      *[lay(10 + 55 * j, 200 + 30 * i, 55, 24) for i in range(3) for j in range(4)])
frame(1, 8, cbox(ITEM, 100, 34))
frame(1, 8, cbox(HI, 100, 34), cbox(ITEM, 94, 28))
frame(1, 8, cbox(RED, 6, 34, -53))
# group 1 set 9: scoreboard; rects 0 strip, 1 icon, 2 difficulty, 3 song, 4..9 values, 10 grade
frame(1, 9, box(DARK, 20, 36, 200, 210), *[box(c, 30, 92 + 22 * i, 12, 12) for i, c in
                                          enumerate([ORANGE, HI, GREEN, ITEM, GREY, RED])],
      lay(0, 0, 240, 16), lay(30, 44, 40, 40), lay(150, 44, 60, 20), lay(80, 44, 60, 20),
      *[lay(110, 88 + 22 * i, 100, 20) for i in range(6)], lay(30, 226, 60, 36))
for c in (HI, GREEN, ITEM, ORANGE, GREY):  # grades
    frame(1, 9, cbox(c, 50, 36))
for k in range(6):
    frame(1, 9, cbox(COLOURS[k], 16 + 4 * k, 16 + 4 * k))
for k in range(8):
    frame(1, 9, cbox(COLOURS[k % 6], 240, 16))
for i in range(5):  # frames 20..24 songs
    frame(1, 9, cbox(COLOURS[i], 60, 20))
frames(1, 9, 26)
for c in (GREEN, HI, RED):  # frames 26..28 difficulties
    frame(1, 9, cbox(c, 60, 20))
# group 1 set 10: the play HUD; rects judge zone, judgement, combo label, score, combo number;
# frames 1..4 the combo label; sets 11..13 the judgement animations
frame(1, 10, box(HI, 38, 92, 2, 124), box(HI, 68, 92, 2, 124), box(DARK, 0, 0, 240, 28),
      lay(38, 92, 32, 124), lay(80, 50, 100, 30), lay(150, 236, 80, 24), lay(120, 4, 116, 20), lay(160, 270, 70, 20))
for k in range(4):
    frame(1, 10, cbox(ORANGE, 40 + 10 * k, 16 + 2 * k))
for s, c in ((11, HI), (12, GREEN), (13, GREY)):
    for k in range(5):
        frame(1, s, cbox(c, 40 + 10 * k, 20))
# group 1 set 14: briefing; drawn whole and again at rect 0, which sits at the screen centre
frame(1, 14, box(DARK, 20, 30, 200, 270), lay(90, 130, 60, 60), lay(20, 40, 200, 20), lay(20, 64, 200, 20),
      lay(20, 200, 200, 20), lay(20, 250, 200, 20), lay(20, 222, 200, 20), lay(20, 272, 200, 20))
for k in range(1, 11):
    frame(1, 14, cbox(COLOURS[k % 6], 56, 56))
# group 1 set 15: level select, entries bottom (0) to top (5); rects 0..5 entries, 12..17 labels,
# 18 money; 1..12 the selected entry blinking, 13..18 unlocked, 19..24 locked, 26..37 labels
frame(1, 15, box(BG, 0, 0, 240, 320), *[lay(30, 244 - i * 40, 100, 32) for i in range(6)],
      *[lay(30, 244 - i * 40, 100, 32) for i in range(6)], *[lay(140, 244 - i * 40, 90, 32) for i in range(6)],
      lay(20, 284, 200, 24))
for i in range(6):
    frame(1, 15, cbox(HI, 100, 32))
    frame(1, 15, cbox(ORANGE, 100, 32))
for i in range(6):
    frame(1, 15, cbox(ITEM, 100, 32))
for i in range(6):
    frame(1, 15, cbox(DARK, 100, 32))
frames(1, 15, 26)
for i in range(6):
    frame(1, 15, cbox(GREEN, 90, 32))
for i in range(6):
    frame(1, 15, cbox(GREY, 90, 32))
# group 1 set 16: shop; rects 0..2 cards, 3 name, 4 price, 5 description, 6/7 arrows;
# 1..12 items, 13/14 and 15/16 the arrows blinking, 17 the lock
frame(1, 16, box(BG, 0, 0, 240, 320), lay(6, 40, 60, 80), lay(80, 30, 80, 100), lay(174, 40, 60, 80),
      lay(20, 140, 200, 24), lay(20, 168, 200, 24), lay(20, 196, 200, 60), lay(68, 70, 10, 20), lay(162, 70, 10, 20))
for i in range(12):
    frame(1, 16, cbox(COLOURS[i % 6], 40 + 2 * (i // 6) * 8, 60))
for c in (HI, ORANGE, HI, ORANGE):
    frame(1, 16, cbox(c, 8, 20))
frame(1, 16, cbox(DARK, 30, 30))
# group 2: labels; set 4 is the message box
frames(2, 0, 2)
frames(2, 1, 1)
frames(2, 2, 1)
frame(2, 3, lay(20, 20, 200, 40), lay(20, 80, 200, 40), lay(20, 140, 200, 40), lay(20, 200, 200, 40))
frames(2, 3, 2)
frame(2, 4, box(DARK, 30, 140, 180, 40), lay(30, 140, 180, 40))
# group 3: eight glyph sets of '0'-'9', '/', '+', '-'; each glyph a rectangle of its own colour
for s, (w, h) in enumerate([(14, 7), (10, 7), (8, 12), (4, 5), (4, 5), (10, 14), (10, 14), (13, 17)]):
    for j in range(13):
        frame(3, s, cbox(j, max(w - 2, 2), h))

used = lambda gs: {defs[f[p]][0] for g, s in gs for f in groups[g][s] for p in range(0, len(f), 3)} - {-1}
start = used([(g, s) for g in (0, 3) for s in range(len(groups[g]))])
loading = used([(1, 0)])
later = used([(g, s) for g in (1, 2) for s in range(len(groups[g])) if (g, s) != (1, 0)])
assert later <= start and not loading & (start | later), 'image sets'

out = struct.pack('>h', len(defs))
for d in defs:
    out += struct.pack('>h', len(d)) + struct.pack('>%dh' % len(d), *d)
out += struct.pack('>h', len(groups))
for g in groups:
    out += struct.pack('>h', len(g))
    for s in g:
        out += struct.pack('>h', len(s))
        for f in s:
            out += struct.pack('>h', len(f)) + struct.pack('>%dh' % len(f), *f)
write('resmap14.bin', out)
out = struct.pack('>hh', len(PALETTE), len(PALETTE))
for i, c in enumerate(PALETTE):
    data = png(c)
    out += struct.pack('>hi', i, len(data)) + data
write('resmap13.bin', out)


# ---- DataArchive files ----
def archive(entries):
    out = struct.pack('>h', len(entries))
    for name, kind, value in entries:
        out += utf(name) + bytes([kind])
        if kind == 3:
            out += struct.pack('>h', len(value)) + b''.join(utf(v) for v in value)
        else:
            out += struct.pack('>h', len(value))
            for a in value:
                out += struct.pack('>h', len(a))
                for b in a:
                    out += struct.pack('>h', len(b)) + struct.pack('>%d%s' % (len(b), 'h' if kind == 1 else 'q'), *b)
    return out


def utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


NAMES = ['\u859b\u666f\u7433'] * 6
write('role', archive([('role_name', 3, NAMES), ('role_property', 1, [[[1, 1, 1]] * 6])] +
                      [('role_levelup_%d' % i, 1, [[[100 * (k + 1), k + 1] for k in range(5)]]) for i in range(3)]))
write('shop', archive([('shop_data', 1, [[[1000 * (i + 1), i] for i in range(12)]]),
                       ('shop_name', 3, ['item%d' % i for i in range(12)])]))

# charts: a note every `gap` ms from 3 s on, the note keys 1-4 and 6-9 (5 is confirm), each fifth a
# hold (type 2); all notes hit in the perfect band pass every story level's threshold with room
random.seed(7)
for name, gap, count in (('easy', 900, 26), ('common', 700, 48), ('hard', 500, 60), ('pk', 600, 44)):
    entries = []
    for track in range(1 if name != 'pk' else 2, 7):
        keys = [(1, 2, 3, 4, 6, 7, 8, 9)[k % 8] for k in range(count)]
        random.shuffle(keys)
        types = [2 if i % 5 == 4 else 1 for i in range(count)]
        table = {'Time': [3000 + i * gap + random.choice((0, 0, 100)) for i in range(count)], 'Type': types,
                 'PhyNum': keys, 'State': [k + 9 * (t - 1) for k, t in zip(keys, types)],
                 'person': [-1 if i % 7 == 6 else i % 4 for i in range(count)],
                 'dancer': [(i + 1) % 4 for i in range(count)], 'effect': [0] * count}
        for key in ('Time', 'Type', 'PhyNum', 'State', 'person', 'dancer', 'effect'):
            entries.append(('%d%s' % (track, key), 2 if key == 'Time' else 1, [[table[key]]]))
    write(name, archive(entries))


# animations: each step {ticks, hit box l, t, r, b, then parts {0xRGB, x, y, w, h}}
def step(ticks, hit, *parts):
    return [ticks] + list(hit) + [v for p in parts for v in p]


ROW = [0xf44, 0x4f4, 0x48f]
NOTE_HIT, HOLD_HIT = (-10, -8, 10, 8), (-10, -8, 50, 8)
notes = [[step(1, NOTE_HIT, (0x888, -10, -8, 20, 16))]]
for hold in (0, 1):
    for key in range(1, 10):
        r, c = (key - 1) // 3, (key - 1) % 3
        body = (ROW[r], -10, -8, 60 if hold else 20, 16)
        notes.append([step(1, HOLD_HIT if hold else NOTE_HIT, body, (0xfff, -8 + c * 6, -7 + r * 5, 4, 4))])
hit = [[step(1, (0, 0, 0, 0), (0xfff, -4 - 4 * k, -4 - 4 * k, 8 + 8 * k, 8 + 8 * k)) for k in range(3)],
       [step(1, (0, 0, 0, 0), (0xff4, -8 - 6 * k, -8 - 6 * k, 16 + 12 * k, 16 + 12 * k)) for k in range(3)]]


def person(colours):
    return [[step(3, (-10, -60, 10, 0), (0xfdb, -6, -60, 12, 10), (c, -10 - k, -50 + 2 * k, 20 + 2 * k, 50 - 2 * k))
             for k in range(2)] for c in colours]


CURTAIN = (-60, -110, 60, 0)
anims = [notes, hit, person([0xc44, 0xc84, 0xcc4, 0x4c4, 0xfff, 0x44c]),
         person([0xa4a, 0x4aa, 0xaa4, 0xa44, 0x4a4, 0xfff]),
         [[step(1, CURTAIN, (0x811, -60, -110, 120, 110))]],
         [[step(1, CURTAIN, (0x811, -60, -110, 120, 110))],
          [step(2, CURTAIN, (0x811, 60 - w, -110, w, 110)) for w in (100, 70, 40, 10)],
          [step(2, CURTAIN)]],
         [[step(1, (-14, -40, 14, 0), (0x333, -14, -40, 28, 40), (0x999, -8, -34, 16, 16))]],
         [[step(4, (-10, -30, 10, 0), (0x4cc, -10, -30, 20, 30)), step(4, (-10, -30, 10, 0), (0x4cc, -10, -32, 20, 30))]]]
write('anim', archive([(str(i), 1, a) for i, a in enumerate(anims)]))

# scenes: [0][0] {map, camera x, camera y}; actors {class, kind}, state, scripts
SCENES = {0: 0, 6: 1, 7: 2, 8: 3, 9: 4, 31: 5, 32: 5, 33: 5, 34: 5, 35: 5}
# the slid curtain is parked by a frames move, as its slide limit is not saved in records
OPEN_CURTAINS = [0, 0, 4, 10, 1, 1, 5, 2, 4, -70, 3, 4, 0, 1, 3, 5, 1, 1, 3, 5, 2, 1, 4, 10, 0]


def actor(cls, kind, ident, anim, x, y, visible=True, scripts=()):
    state = [0] * 17
    state[1], state[2], state[6], state[8], state[9] = ident, 16 if visible else 0, anim, x, y
    return [[cls, kind], state] + [list(s) for s in scripts]


scenes = [('info', 1, [[[9], [0, 32]]])]
for n, m in SCENES.items():
    scenes.append(('s%d' % n, 1, [[[m, 0, 0]], actor(0, 0, 0, 2, 70, 300), actor(1, 0, 1, 3, 170, 300),
                                  actor(3, 0, 2, 6, 120, 250), actor(5, 1, 3, 7, 215, 70),
                                  actor(2, 0, 4, 4, 60, 320), actor(2, 0, 5, 5, 180, 320),
                                  actor(4, 0, 6, -1, 0, 0, False, [OPEN_CURTAINS])]))
write('scene', archive(scenes))

# ---- resmap6.bin: six 15x20 maps of 16-pixel tiles, their tile sets and nine sprites ----
FLOORS = [(0x224, 0x336), (0x242, 0x363), (0x422, 0x633), (0x244, 0x366), (0x442, 0x663), (0x333, 0x444)]
ITEMS = [(0xff8, 6, 40), (0x666, 14, 24), (0x2a2, 12, 18)]
maps = []
for m in range(6):
    ground = bytes((r + c + m) % 2 for r in range(20) for c in range(15))
    items = bytearray(b'\xff' * 300)
    for k in range(3 + m):
        items[(12 + (k * 3 + m) % 8) * 15 + (k * 5 + m * 3) % 15] = k % 3
    maps.append(bytes([15, 20, 16, 16, m, 0]) + ground + bytes(items) + bytes(300))
sets = [bytes([1]) + struct.pack('>hhh', m, 1, 0) + bytes([2, m, 0, m, 1, 2, 0, 0, 1, 0]) for m in range(6)]
item_set = (bytes([3]) + struct.pack('>hhh', 6, 7, 8) + struct.pack('>hhhhhh', 1, 0, 1, 0, 1, 0)
            + bytes([3, 6, 0, 7, 0, 8, 0, 3]) + bytes([1, 0, 0, 5, 256 - 24, 1, 1, 0, 1, 256 - 8, 1, 2, 0, 2, 0]))
sprites = [struct.pack('>hhhhhhh', 2, a, 16, 16, b, 16, 16) for a, b in FLOORS]
sprites += [struct.pack('>hhhh', 1, c, w, h) for c, w, h in ITEMS]


def table(parts, count_byte):
    offsets, total = [], 0
    for p in parts:
        offsets.append(total)
        total += len(p)
    offsets.append(total)
    return bytes([count_byte]) + struct.pack('>%di' % len(offsets), *offsets) + b''.join(parts)


out = bytes([0]) + struct.pack('>i', 0) + table(maps, len(maps)) + table(sets, len(sets)) + table([item_set], 1)
offsets = [sum(len(s) for s in sprites[:i]) for i in range(len(sprites) + 1)]
write('resmap6.bin', out + struct.pack('>%di' % len(offsets), *offsets) + b''.join(sprites))


# ---- music and sound ----
def midi(notes, tick=240):
    events = bytes([0, 0xc0, 0])
    for n in notes:
        events += bytes([0, 0x90, n, 90]) + bytes([0x81, tick - 128, 0x80, n, 0])
    events += bytes([0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 480) + b'MTrk' + struct.pack('>i', len(events)) + events


SCALE = [60, 62, 64, 65, 67, 69, 71, 72]
write('bg.mid', midi([SCALE[i * 3 % 8] for i in range(32)]))
for t in range(1, 7):
    write('%d.mid' % t, midi([SCALE[(i * (t + 2)) % 8] + (12 if i % 16 > 11 else 0) for i in range(160)]))
samples = bytes(128 + (60 if (i // 10) % 2 else -60) for i in range(800))
write('jian.wav', b'RIFF' + struct.pack('<i', 36 + len(samples)) + b'WAVEfmt ' +
      struct.pack('<ihhiihh', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<i', len(samples)) + samples)
