"""Writes the game's resources other than the level archive into src/main/resources: the tile
archive /t, the sprite archive /sp with its images /s0.png../s23.png, the images /p*.png and the
music /0.mid../2.mid. All art is a plain-colour placeholder. Run from the repository root or
anywhere: python3 tools/make_resources.py"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from archive import write_archive

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(width, height, pixels):
    """pixels is a list of rows, each a list of (r, g, b, a)."""
    raw = b"".join(b"\0" + b"".join(struct.pack("4B", *p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgb(value):
    return ((value >> 16) & 255, (value >> 8) & 255, value & 255, 255)


CLEAR = (0, 0, 0, 0)


def plain(width, height, colour):
    return png(width, height, [[rgb(colour)] * width for _ in range(height)])


def bands(width, colours_heights):
    """One image of horizontal bands: [(colour, rows), ...]."""
    rows = []
    for colour, count in colours_heights:
        rows += [[rgb(colour)] * width for _ in range(count)]
    return png(width, len(rows), rows)


# ---------------------------------------------------------------- tiles (/t)
# One 16-bit property per tile id; ids 13..493 are plain background.
TILE_PROPS = [0, 40, 360, 424, 552, 680, 808, 1000, 296, 616, 744, 872, 936]
# ARGB4444, one plain colour per tile id 0..12; the background ids 13.. reuse colour 0.
TILE_COLOURS = [0xF334, 0xF112, 0xF243, 0xF315, 0xF888, 0xF9B9, 0xFB99, 0xFA84, 0xF642,
                0xF6AC, 0xF48A, 0xFCC4, 0xF4C4]
TILE_COUNT = 494


def make_tiles():
    props = struct.pack("<H", TILE_COUNT)
    pixels = bytearray()
    for tile in range(TILE_COUNT):
        index = tile if tile < len(TILE_PROPS) else 0
        props += struct.pack("<H", TILE_PROPS[index])
        pixels += bytes([index]) * 121
    palette = struct.pack("<HB", TILE_COUNT, len(TILE_COLOURS))
    for colour in TILE_COLOURS:
        palette += struct.pack("<H", colour)
    write_archive(os.path.join(OUT, "t"), [props, palette, bytes(pixels)])


# ---------------------------------------------------------------- sprites (/sp, /s*.png)
# A set is (colour, frames, sequences). A frame is (width, height, x centre, y centre[, hollow]);
# the position is the feet for people. A sequence is a list of entries (frame, ticks, event tick,
# event value); ticks are stored as multiples of 6 (loadFrames divides by 6 rounding up: 6 is one
# paint, 0 holds the entry for ever), event tick 0xFF means no event.
NO = 0xFF


def seq(*entries):
    return [e if len(e) == 4 else (e[0], e[1], NO, NO) for e in entries]


# Set 0, the player. Standing 31 px tall (rows R, R-1, R-2 above the feet), low stance 20 px;
# hanging and reaching frames hang behind x (x is the grabbed tile's edge while hanging).
P_STAND, P_STEP, P_STEP2, P_RUN, P_RUN2, P_CROUCH, P_CRAWL, P_AIM, P_AIMC, P_REACH, P_HANG, \
    P_PULL1, P_PULL2, P_PULL3, P_JUMP, P_FALL, P_LAND, P_LIE, P_LIE2, P_LADDER, P_LADDER2, \
    P_TERM, P_HURT, P_DEAD, P_PIPE, P_PIPE2, P_STRIKE, P_DROP1, P_DROP2, P_DROP3, P_DOWN1, \
    P_DOWN2 = range(32)
PLAYER_FRAMES = [
    (12, 31, 6, 31),    # stand
    (14, 31, 7, 31),    # walk step
    (12, 31, 6, 31),    # walk step 2
    (16, 30, 8, 30),    # run
    (14, 30, 7, 30),    # run 2
    (14, 20, 7, 20),    # low stance
    (16, 20, 8, 20),    # low walk
    (21, 31, 6, 31),    # aim standing: muzzle 15 px ahead, 27 px up
    (22, 20, 6, 20),    # aim crouched: muzzle 16 px ahead, 18 px up
    (12, 44, 12, 44),   # reach up, hands at the ledge 44 px above the feet
    (12, 48, 12, 54),   # hang from a ledge, body behind x, hands at the ledge top
    (14, 40, 10, 56),   # pull-up 1
    (14, 34, 6, 72),    # pull-up 2
    (12, 31, 0, 86),    # pull-up 3: standing on the ledge 55 px up, half a tile ahead
    (14, 28, 7, 30),    # jump
    (12, 32, 6, 32),    # fall
    (14, 22, 7, 22),    # landing
    (22, 7, 4, 7),      # lying flat
    (22, 8, 4, 8),      # lying flat 2
    (12, 31, 6, 31),    # ladder
    (12, 31, 6, 31),    # ladder 2
    (14, 31, 7, 31),    # terminal
    (14, 30, 7, 30),    # hurt
    (30, 8, 15, 8),     # dead
    (12, 38, 6, 58),    # hanging under a pipe, centred; the pipe is 44 to 66 px above y
    (14, 38, 7, 58),    # moving under a pipe
    (20, 31, 6, 31),    # takedown strike
    (14, 20, 1, 75),    # drop-through 1: low on the floor 55 px up
    (14, 30, 6, 62),    # drop-through 2: over the edge
    (12, 40, 12, 52),   # drop-through 3
    (14, 20, 7, 14),    # climbing down onto a ladder 1
    (12, 31, 6, -8),    # climbing down onto a ladder 2: 38.5 px lower
]
W = 6  # one paint
PLAYER_SEQS = [
    seq((P_STAND, 0)),                                                      # 0 stand
    seq((P_CROUCH, W), (P_STAND, 2 * W)),                                   # 1 jump refused
    seq((P_RUN, W, 0, 0), (P_RUN2, W, 0, 0), (P_RUN, W, 0, 0), (P_RUN2, W, 0, 0)),  # 2 run
    seq((P_CROUCH, 0)),                                                     # 3 low stance
    seq((P_CRAWL, W, 0, 0), (P_CROUCH, W, 0, 0)),                          # 4 low walk
    seq((P_STAND, W), (P_AIM, W)),                                          # 5 aim standing
    seq((P_AIM, W), (P_AIM, W), (P_AIM, 0)),                                # 6 shoot standing
    seq((P_CROUCH, W), (P_AIMC, W)),                                        # 7 aim crouched
    seq((P_AIMC, W), (P_AIMC, W), (P_AIMC, 0)),                             # 8 shoot crouched
    seq((P_REACH, W), (P_REACH, W, 0, 0), (P_HANG, 0)),                    # 9 reach for a ledge
    seq((P_PULL1, W), (P_PULL2, W), (P_PULL3, 2 * W), (P_PULL3, 0)),        # 10 pull up
    seq((P_PULL1, W), (P_PULL2, W), (P_PULL3, 2 * W), (P_PULL3, 0)),        # 11 pull up, low
    seq((P_CROUCH, W), (P_JUMP, W), (P_JUMP, W, 0, 0), (P_JUMP, W, 0, 1),  # 12 jump
        (P_JUMP, W, 0, 2), (P_JUMP, W, 0, 3), (P_LAND, W, 0, 10), (P_LAND, W), (P_LAND, W),
        (P_STAND, 2 * W)),
    seq((P_FALL, W), (P_FALL, W), (P_FALL, W), (P_FALL, W), (P_FALL, 0)),  # 13 fall
    seq((P_LAND, W), (P_LAND, 2 * W)),                                      # 14 landing
    seq((P_HANG, 0)),                                                       # 15 hang
    seq((P_STAND, 0)),                                                      # 16 (unused)
    seq((P_STAND, 0)),                                                      # 17 (unused)
    seq((P_DROP1, W), (P_DROP1, W), (P_DROP2, W), (P_DROP2, W), (P_DROP3, W),  # 18 drop through
        (P_DROP3, W), (P_HANG, W)),
    seq((P_HANG, W), (P_HANG, 0)),                                          # 19 settle to hang
    seq((P_LIE, 2 * W), (P_LIE2, 2 * W)),                                   # 20 lying flat
    seq((P_STAND, W), (P_STAND, 2 * W)),                                    # 21 turn standing
    seq((P_CROUCH, W), (P_CROUCH, 2 * W)),                                  # 22 turn crouched
    seq((P_TERM, 2 * W), (P_TERM, 2 * W), (P_TERM, 2 * W), (P_TERM, 2 * W)),  # 23 terminal
    seq((P_HURT, W), (P_HURT, W), (P_HURT, 2 * W)),                         # 24 hurt
    seq((P_HURT, W), (P_HURT, W), (P_DEAD, W), (P_DEAD, 5 * W)),            # 25 death
    seq((P_CROUCH, W), (P_CROUCH, W), (P_STAND, 2 * W)),                    # 26 onto a ladder top
    seq((P_DOWN1, W), (P_DOWN1, W), (P_DOWN2, 2 * W)),                      # 27 down onto a ladder
    seq((P_CROUCH, W)),                                                     # 28 stance change
    seq((P_LADDER, 0), (P_LADDER2, 0), (P_LADDER, 0), (P_LADDER2, 0)),      # 29 ladder (by hand)
    seq((P_PIPE, W), (P_PIPE2, W), (P_PIPE, W)),                            # 30 ledge to pipe
    seq((P_PIPE, 0)),                                                       # 31 under a pipe
    seq((P_PIPE2, W, 0, 0), (P_PIPE, W, 0, 0)),                            # 32 along a pipe
    seq((P_PIPE, W), (P_HANG, 2 * W)),                                      # 33 pipe to ledge
    seq((P_REACH, W), (P_REACH, W), (P_HANG, W), (P_HANG, 0)),              # 34 catch a ledge
    seq((P_STEP, W), (P_STEP2, W), (P_STEP, W, 0, 1), (P_STEP2, W)),       # 35 walk
    seq((P_STRIKE, W), (P_STRIKE, 2 * W), (P_STAND, 2 * W)),                # 36 takedown
]

# Set 15, the guard, as agreed with Actor2.
G_STAND, G_STEP, G_STEP2, G_AIM, G_FIRE, G_HIT, G_LIE, G_KNEEL = range(8)
GUARD_FRAMES = [(12, 31, 6, 31), (14, 31, 7, 31), (12, 31, 6, 31), (20, 31, 6, 31),
                (22, 31, 6, 31), (16, 24, 8, 24), (28, 8, 14, 8), (14, 20, 7, 20)]
GUARD_SEQS = [
    seq((G_STAND, 0)),                                                        # 0 stand
    seq((G_STEP, 2 * W), (G_STEP2, 2 * W)),                                   # 1 walk
    seq((G_AIM, 2 * W), (G_AIM, 2 * W), (G_FIRE, W, 0, 1), (G_AIM, 2 * W)),   # 2 aim and shoot
    seq((G_HIT, W), (G_HIT, W), (G_LIE, 0)),                                  # 3 shot, falls
    seq((G_LIE, 0)),                                                          # 4 lying dead
    seq((G_LIE, 2 * W), (G_KNEEL, 2 * W), (G_STAND, 2 * W)),                  # 5 get up
    seq((G_STAND, 0)), seq((G_STAND, 0)), seq((G_STAND, 0)),                  # 6..8
    seq((G_LIE, 0)),                                                          # 9 knocked out
]


def held(frame=0):
    return seq((frame, 0))


def effect(count, ticks=W):
    return seq(*[(i, ticks) for i in range(count)])


SETS = [
    (0x00E0FF, PLAYER_FRAMES, PLAYER_SEQS),                                    # 0 player
    (0xFF8000, [(7, 4, 3, 4), (7, 3, 3, 3)],                                  # 1 mine
     [seq((0, W), (1, W)), held(0)]),
    (0xFFFF00, [(8, 8, 4, 6), (14, 14, 7, 11), (20, 20, 10, 16)],             # 2 blast
     [seq((0, W), (1, W), (2, W), (1, W))]),
    (0xC0C0C0, [(33, 40, 0, 40, True), (33, 5, 0, 0)],                        # 3 lift cage, platform
     [held(0), held(1)]),
    (0x40FF40, [(10, 14, 0, 14, True)], [held()]),                            # 4 terminal
    (0xFF00FF, [(4, 4, 2, 2)], [effect(1)]),                                  # 5 (unused)
    (0x808000, [(11, 11, 0, 0)], [held()]),                                   # 6 plain prop
    (0xFFFFFF, [(6, 6, 3, 3), (4, 4, 2, 2)], [effect(2)]),                    # 7 beam impact
    (0xFFFFA0, [(6, 4, 0, 2), (4, 2, 0, 1)], [effect(2)]),                    # 8 muzzle flash
    (0xFF00FF, [(4, 4, 2, 2)], [effect(1)]),                                  # 9 (unused)
    (0xFFFFFF, [(5, 9, 2, 12)], [seq((0, 2 * W), (0, 2 * W), (0, 2 * W))]),   # 10 guard alert mark
    (0xFF00FF, [(4, 4, 2, 2)], [effect(1)]),                                  # 11 (unused)
    (0xFF00FF, [(4, 4, 2, 2)], [effect(1)]),                                  # 12 (unused)
    (0xFF00FF, [(4, 4, 2, 2)], [effect(1)]),                                  # 13 (unused)
    (0xFF4040, [(5, 9, 2, 9)], [seq((0, 2 * W), (0, 2 * W), (0, 2 * W))]),    # 14 alarm mark
    (0xE02020, GUARD_FRAMES, GUARD_SEQS),                                      # 15 guard
    (0xFF40FF, [(9, 5, 0, 2)], [held()]),                                     # 16 laser scanner
    (0x8080FF, [(11, 11, 5, 11), (11, 9, 5, 11)], [seq((0, 2 * W), (1, 2 * W))]),  # 17
    (0xC08040, [(11, 33, 5, 33), (11, 22, 5, 33), (11, 11, 5, 33), (11, 2, 5, 33)],    # 18 door
     # closed holds the first of two entries, so isLastFrame stays false and beams stop at it
     [seq((0, 0), (0, 0)), seq((1, W), (2, W), (3, 0))]),
    (0x803020, [(12, 33, 6, 33), (12, 20, 6, 33), (12, 4, 6, 33)],            # 19 guard door
     [seq((1, W), (2, W), (2, W, 0, 0), (1, W)), held(0)]),
    (0xFF80C0, [(3, 33, 1, 33)],                                              # 20 sliding scanner
     [seq((0, W)), seq((0, 5 * W), (0, 5 * W)), seq((0, W)), seq((0, 5 * W), (0, 5 * W)),
      held()]),
    (0x00C080, [(12, 31, 6, 31), (12, 30, 6, 30)], [seq((0, 2 * W), (1, 2 * W))]),  # 21
    (0xA0A0A0, [(11, 11, 0, 0)], [held()]),                                   # 22 plain prop
    (0xFFD700, [(8, 8, 4, 8)] * 8, [held(i) for i in range(8)]),              # 23 objective items
]


def sprite_entry(frames, seqs):
    data = struct.pack("<HH", 0, len(frames))
    for f in frames:
        assert 0 < f[0] < 128 and 0 < f[1] < 128
        data += struct.pack("<BBbb", f[0], f[1], f[2], f[3])
    count = sum(len(s) for s in seqs)
    assert len(seqs) < 256 and count < 256
    data += struct.pack("<BB", len(seqs), count)
    for s in seqs:
        data += struct.pack("<B", len(s))
        for frame, ticks, event_tick, event in s:
            assert frame < len(frames) and ticks % 6 == 0 and ticks < 256
            assert event_tick == NO or event_tick < ticks // 6 or (ticks == 0 and event_tick == 0)
            data += struct.pack("<5B", frame, 0, ticks, event_tick, event)
    return data


def strip_columns(frames, colour):
    """The frames side by side, as a list of columns of pixels (tallest frame high)."""
    height = max(f[1] for f in frames)
    columns = []
    for f in frames:
        w, h = f[0], f[1]
        hollow = len(f) > 4 and f[4]
        for x in range(w):
            column = []
            for y in range(height):
                inside = y < h and (not hollow or x in (0, w - 1) or y in (0, h - 1))
                column.append(rgb(colour) if inside else CLEAR)
            columns.append(column)
    return columns, height


def set_image(index, colour, frames):
    columns, height = strip_columns(frames, colour)
    if index != 0:
        return png(len(columns), height, [[c[y] for c in columns] for y in range(height)])
    # Set 0 folds its strip in two rows: strip columns from the width on continue in the lower
    # half. No frame may end exactly at the fold (paint would draw a zero-wide region).
    ends, total = [], 0
    for f in frames:
        total += f[0]
        ends.append(total)
    width = (total + 1) // 2
    while width in ends:
        width += 1
    rows = []
    for half in range(2):
        for y in range(height):
            row = []
            for x in range(width):
                s = x + half * width
                row.append(columns[s][y] if s < total else CLEAR)
            rows.append(row)
    return png(width, 2 * height, rows)


def make_sprites():
    entries = []
    for index, (colour, frames, seqs) in enumerate(SETS):
        entries.append(sprite_entry(frames, seqs))
        write("s%d.png" % index, set_image(index, colour, frames))
    write_archive(os.path.join(OUT, "sp"), entries)


# ---------------------------------------------------------------- screen images (/p*.png)
def make_pictures():
    # p0 status bar: rows 0..18 calm (drawn at 119,180), rows 19..30 alarm panel and rows 31..37
    # alarm bar (drawn at 119,161 under clips 180..191 and 192..198, up to 31 px wide).
    write("p0.png", bands(32, [(0x405040, 19), (0x602020, 12), (0xFF2020, 7)]))
    write("p1.png", plain(22, 25, 0x4060A0))         # briefing icon at 146,9 (clip 22 x 25)
    write("p2.png", plain(8, 8, 0x2B2B2F))           # panel corners, four 4 x 4 quarters
    write("p3.png", plain(4, 4, 0x00FF00))           # briefing mark at 35,178 (clip 4 x 4)
    # p4 portrait: four 22 x 26 panels side by side, drawn at x 3, -19, -41, -63 under clip
    # 3,175,22,26: visible, hidden, hidden, alarm.
    rows = []
    for y in range(26):
        rows.append([rgb(c) for c in (0x00E0FF, 0x204050, 0x102030, 0xFF2020) for _ in range(22)])
    write("p4.png", png(88, 26, rows))
    # p5 health marker: drawn at 40,149+11*health, visible rows 33-11*health..+9, columns 0..67.
    write("p5.png", bands(68, [(0x00FF00, 11), (0xFFFF00, 11), (0xFF8000, 11), (0xFF0000, 11)]))
    write("p6.png", plain(176, 32, 0x303030))        # bottom bar at 0,172
    write("p9.png", plain(80, 60, 0xFF0000))         # splash logo, top centre at 88,68
    write("p10.png", plain(166, 80, 0xFF8000))       # publisher logo, top left at 5,5


# ---------------------------------------------------------------- music (/0.mid../2.mid)
def midi(program, notes):
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + bytes([0, 0xC0, program])
    for note in notes:
        track += bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def make_music():
    write("0.mid", midi(0, [60, 64, 67, 72]))
    write("1.mid", midi(48, [57, 60, 64, 60, 57]))
    write("2.mid", midi(33, [45, 45, 48, 45, 52, 50]))


if __name__ == "__main__":
    make_tiles()
    make_sprites()
    make_pictures()
    make_music()
