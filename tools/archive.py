"""Writes the archive format that GameCanvas.loadArchive and readEntry read: a little-endian
16-bit count N, N little-endian 32-bit offsets counted from the end of that header (the last
one is the end of the data), then the entries back to back."""
import struct


def write_archive(path, entries):
    offsets = []
    pos = 0
    for entry in entries:
        offsets.append(pos)
        pos += len(entry)
    offsets.append(pos)
    with open(path, "wb") as f:
        f.write(struct.pack("<H", len(offsets)))
        for offset in offsets:
            f.write(struct.pack("<I", offset))
        for entry in entries:
            f.write(entry)
