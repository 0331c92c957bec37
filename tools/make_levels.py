"""Writes the level archive src/main/resources/l: entries 0..5 the maps of missions 1..6 and
entries 6..11 their spawn lists (GameCanvas.startLevel and spawnEntities). Run from anywhere:
python3 tools/make_levels.py"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from archive import write_archive

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "l")

# Map characters and their tile ids (tile id -> property as tools/make_resources.py writes them):
# . 0 empty, s 1 shadow (40), L 2 shadow ladder (360), h 3 hiding spot (424), # 4 wall (552),
# > 5 ledge grabbed facing right (680), < 6 the same facing left (808), T 7 ladder top (1000),
# D 8 dark ladder top (296), = 9 pipe that blocks (616), ~ 10 ledge and pipe (744),
# | 11 stops laser scans (872), H 12 ladder (936).
TILES = ".sLh#><TD=~|H"

# Spawn record types (spawnEntities): 0 player, 1 guard, 2 camera, 3 lift, 4 terminal, 5 laser
# scanner, 6 mine, 9 and 18 props, 10 trigger area, 13 checkpoint, 14 door, 15 contact,
# 16 guard door, 17 sliding scanner, 19 item.
PLAYER, GUARD, CAMERA, LIFT, TERMINAL, LASER, MINE, PROP, AREA, CHECKPOINT, DOOR, CONTACT, \
    GUARD_DOOR, SLIDER, PROP2, ITEM = 0, 1, 2, 3, 4, 5, 6, 9, 10, 13, 14, 15, 16, 17, 18, 19


def map_entry(rows):
    """tileW, tileH, 16-bit mapW and mapH, the table of tile ids, one table index per cell."""
    width = len(rows[0])
    assert all(len(r) == width for r in rows), rows
    ids = sorted(set(TILES.index(c) for r in rows for c in r))
    data = struct.pack("<BBHHB", 11, 11, width, len(rows), len(ids))
    data += b"".join(struct.pack("<H", i) for i in ids)
    return data + bytes(ids.index(TILES.index(c)) for r in rows for c in r)


def spawn_entry(records):
    """Each record: a count byte, then type, x, y, id, link, extra, flag and the lowest
    difficulty (0: always) as big-endian 16-bit values."""
    data = b""
    for rec in records:
        values = list(rec) + [0] * (8 - len(rec))
        data += struct.pack(">B8H", 8, *values)
    return data


def col(c):
    """x in pixels of a tile's centre column, as the player and props stand."""
    return c * 11 + 5


def area(c0, c1, top, floor, trigger):
    """A trigger area over columns c0..c1, from row top down to the floor row."""
    return (AREA, c0 * 11, top * 11, (c1 + 1) * 11 - 1, floor * 11 - 1, trigger)


def checkpoint(c0, c1, top, floor, c):
    """A save area over columns c0..c1 that respawns the player on column c of that floor."""
    return (CHECKPOINT, c0 * 11, top * 11, (c1 + 1) * 11 - 1, floor * 11 - 1, col(c), floor * 11)


def terminal(c, floor, trigger):
    """The player works it standing on column c, facing either way."""
    return (TERMINAL, c * 11, floor * 11, trigger)


def mine(c):
    """A mine on column c, 2 px above the floor row 14. The blast needs the mine above the feet,
    and a player who spawned there stands with his feet 1 px above the floor."""
    return (MINE, c * 11, 152)


def lift(c, top, bottom, ident, start):
    """The player rides standing on column c between the floor rows top and bottom."""
    return (LIFT, c * 11 - 16, start * 11, top * 11, bottom * 11, ident)


# ---------------------------------------------------------------- mission 1: the basement
# Walk right through the dark corridor past the guard, open the door at the terminal, meet the
# contact, climb the ladder and walk left along the upper floor to the car park and the exit.
M1 = [
    "################################",
    "#...............#..............#",
    "#...............#..............#",
    "#...............#..............#",
    "#...............#..............#",
    "#...............#..............#",
    "#...............#..............#",
    "#...............#..............#",
    "#...............#############T##",
    "#............................H.#",
    "#............................H.#",
    "#sssssssssssssss.............H.#",
    "#sssssssssssssss.............H.#",
    "#shsssssssssssss.............H.#",
    "################################",
    "################################",
]
M1_SPAWN = [
    checkpoint(1, 2, 9, 14, 2),
    terminal(18, 14, 100),
    (DOOR, col(20), 154, 100),
    (GUARD, col(6), 154, col(6), col(13), 20),
    (CONTACT, col(23), 154),
    (PROP, 8 * 11, 13 * 11),
    (PROP2, 25 * 11, 13 * 11),
    area(22, 24, 10, 14, 501),
    area(27, 28, 10, 14, 503),
    area(20, 21, 5, 8, 502),
    area(17, 17, 5, 8, 500),
    (PLAYER, col(2), 154, 0),
]

# ---------------------------------------------------------------- mission 2: the car park
# Take the pass, crawl under the scanner, run into the building up to its inner wall, climb the
# dark ladder, work the terminal, ride the lift down and walk in.
M2 = [
    "................################",
    "................#..............#",
    "................#..............#",
    "................#..............#",
    "................#..............#",
    "................#..............#",
    "................#..............#",
    "................#..............#",
    "................###D#####.######",
    "...................L...#.......#",
    "...................L...#.......#",
    "...................L...#.......#",
    "...................L...#.......#",
    "...................L...#.......#",
    "################################",
    "################################",
]
M2_SPAWN = [
    checkpoint(1, 2, 9, 14, 1),
    lift(25, 8, 14, 300, 8),
    terminal(23, 8, 503),
    (CAMERA, 4 * 11 + 5, 6 * 11),
    (SLIDER, 6 * 11, 134, 6 * 11, 9 * 11),
    (ITEM, col(4), 154, 0, 501),
    (GUARD_DOOR, col(14), 154, 10 * 11, 15 * 11, 20),
    area(27, 28, 10, 14, 502),
    area(30, 30, 10, 14, 500),
    (PLAYER, col(1), 154, 0),
]

# ---------------------------------------------------------------- mission 3: the refinery
# Climb the block at its ledge, drop from its far edge, jump the mine, meet Wilkes, climb onto
# the platform and walk to its end.
M3 = [
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "......>#####<.............>####.",
    "......#######.............#####.",
    "......#######.............#####.",
    "......#######.............#####.",
    "......#######.............#####.",
    "################################",
    "################################",
]
M3_SPAWN = [
    checkpoint(14, 15, 9, 14, 15),
    mine(18),
    (CONTACT, col(22), 154),
    area(21, 23, 10, 14, 501),
    area(24, 24, 10, 14, 503),
    area(27, 28, 5, 9, 502),
    area(30, 30, 5, 9, 500),
    (PLAYER, col(1), 154, 0),
]

# ---------------------------------------------------------------- mission 4: the platforms
# Walk the pipes, jump to the pipe over the bottomless gap and cross it hand over hand, run to the
# block, hack the computer in front of it, climb the block at its ledge and reach the way out.
M4 = [
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "................................",
    "........~=====..................",
    "................................",
    "......................>#########",
    "......................##########",
    "========..............##########",
    "########..............##########",
    "########.....###################",
    "########.....###################",
]
M4_SPAWN = [
    checkpoint(5, 6, 7, 12, 6),
    terminal(21, 14, 501),
    area(17, 17, 10, 14, 503),
    area(27, 28, 6, 10, 502),
    area(30, 30, 6, 10, 500),
    (PLAYER, col(1), 154, 0),
]

# ---------------------------------------------------------------- mission 5: the factory
# Crawl under the fixed laser and the low wall, pass the sweeping laser in the dark and the glass
# that stops it, find the lab, recover the computer at the far wall and walk back to the exit.
M5 = [
    "################################",
    "#........#.....................#",
    "#........#.....................#",
    "#........#.....................#",
    "#........#.....................#",
    "#........#.....................#",
    "#........#.....................#",
    "#........#.....................#",
    "#........#.....................#",
    "#........#.....................#",
    "#........#............|........#",
    "#........#......ssssss|........#",
    "#...............sssssss........#",
    "#...............sssssss........#",
    "################################",
    "################################",
]
M5_SPAWN = [
    checkpoint(1, 2, 9, 14, 1),
    terminal(30, 14, 501),
    (LASER, 4 * 11, 130, 130, 130, 0, 0),
    (LASER, 17 * 11, 110, 110, 130, 10, 0),
    checkpoint(14, 15, 9, 14, 15),
    (CAMERA, 24 * 11 + 5, 6 * 11),
    (GUARD_DOOR, col(26), 154, 20 * 11, 29 * 11, 20),
    area(20, 20, 10, 14, 503),
    area(27, 28, 10, 14, 502),
    area(24, 24, 10, 14, 500),
    (PLAYER, col(1), 154, 0),
]

# ---------------------------------------------------------------- mission 6: the lab
# Pass the guard in the dark, take the briefcase, jump the mine, copy the disk at the terminal,
# open the door and get out.
M6 = [
    "################################",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#..............................#",
    "#sssssssssssssss...............#",
    "#sssssssssssssss...............#",
    "#sssssssssssssss...............#",
    "################################",
    "################################",
]
M6_SPAWN = [
    checkpoint(1, 2, 9, 14, 1),
    terminal(22, 14, 502),
    (GUARD, col(5), 154, col(5), col(12), 20),
    (ITEM, col(14), 154, 1, 501),
    checkpoint(16, 17, 9, 14, 17),
    mine(19),
    area(24, 24, 10, 14, 101),
    (DOOR, col(26), 154, 101),
    area(28, 29, 10, 14, 503),
    area(30, 30, 10, 14, 500),
    (PLAYER, col(1), 154, 0),
]

MISSIONS = [(M1, M1_SPAWN), (M2, M2_SPAWN), (M3, M3_SPAWN), (M4, M4_SPAWN), (M5, M5_SPAWN),
            (M6, M6_SPAWN)]

if __name__ == "__main__":
    write_archive(OUT, [map_entry(m) for m, s in MISSIONS] + [spawn_entry(s) for m, s in MISSIONS])
